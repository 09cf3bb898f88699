/*
 * Sends one HTTP GET or POST on a new background thread and passes the response body or the error
 * text to a ResponseCallback. Each attempt builds a fresh HttpClient whose https scheme uses a
 * trust manager bound to the host in the static currentUrl. For that reason the URL is stored
 * before the client is created and updated on each redirect. Redirects are followed only when the
 * server marks them authorised, up to five times. POST bodies come from the static payload set
 * earlier with setPayload.
 */
package com.dream.magic.fido.client;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Process;

import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 *    Http 통신.
 */

public class FacetRequestSender {

    private final static String logTag = FacetRequestSender.class.getSimpleName();

    /**
     * Read by createSslSocketFactory to choose the host that the certificate is checked against;
     * shared by all calls.
     */
    private static String currentUrl;
    /**
     * Body for POST requests; it stays set after a request, so later POSTs send it again until it
     * is replaced.
     */
    private static String payload = null;

    public static void setPayload(String pd){
        payload = pd;
    }

    /**
     * Returns as soon as the thread starts; the callback then runs on that background thread, not
     * on the caller's thread.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void sendRequest(final String url, final ResponseCallback callback,final String accessMethod) throws IOException {

        AppLog.debug("TIME", ">>>>>>>4Facet Send>>>>>>>>>>");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                AppLog.debug(logTag, "threadPriority : "+ Process.getThreadPriority(Process.myTid()));

                HttpClient httpClient = null;
                try {

                    String location = url;
                    boolean redirectflag;
                    currentUrl = url;
                    int redirects = 0;
                    do {
                        CheckAuthTime.timeStart();
                        // Each pass shuts down the previous client first, so a redirect gets a new
                        // client and trust manager for the new host.
                        if (httpClient != null) {
                            httpClient.getConnectionManager().shutdown();
                        }
                        httpClient = (createHttpClient());
                        URI targetURL = new URI(location);
                        // Create request message
                        HttpRequestBase request;
                        // Any method other than GET, compared case-insensitively, is sent as POST.
                        if (accessMethod.equalsIgnoreCase("GET")) {
                            TimeUtil.timeStart("Network time(trustFacet)");
                            request = new HttpGet();

                            request.setURI(targetURL);

                            AppLog.debug(logTag, "url : " + url);
                            AppLog.debug(logTag, "httpGet : " + request.toString());
                            request.setHeader("Cache-Control", "no-cache");
                            request.setHeader("Pragma", "no-cache");
                            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        } else //POST
                        {
                            TimeUtil.timeStart("Network time(해지 restful)");
                            AppLog.debug(logTag, "해지 restful url : " + url);

                            HttpPost post = new HttpPost();
                            request = post;
                            request.setURI(targetURL);
                            request.setHeader("Cache-Control", "no-cache");
                            request.setHeader("Pragma", "no-cache");
                            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                            // Without a payload the POST is sent with no body.
                            if (payload != null) {
                                AppLog.debug("NetWork LOG", "해지 restful mPayLoad : " + payload);
                                post.setEntity(new StringEntity(payload, "UTF-8"));
                            }
                        }

                        HttpResponse response = httpClient.execute(request);

                        int stat = response.getStatusLine().getStatusCode();
                        AppLog.debug(logTag, "stat is " + stat);
                        // Only 300 to 303, 305 and 307 count as redirects; 304, 306 and any code
                        // outside 300 to 307 are read as final responses.
                        if (stat < 300 || stat > 307 || stat == 306 || stat == 304) {
                            redirectflag = false;
                            redirects = 0;
                        } else {
                            AppLog.debug(logTag, "redirection..");
                            Header locationHeader = response.getFirstHeader("FIDO-AppID-Redirect-Authorized");

                            // A redirect without a FIDO-AppID-Redirect-Authorized header
                            // containing true is not followed; its body is returned as the result.
                            if (locationHeader == null || !locationHeader.getValue().contains("true")) {
                                redirectflag = false;
                                redirects = 0;
                            } else {
                                location = response.getFirstHeader("Location").getValue();
                                redirectflag = true;
                                AppLog.debug(logTag, "redirects is " + redirects);
                                // redirects counts the redirects already followed, so five are
                                // followed and a sixth redirect ends with onResult(null).
                                if (location == null || redirects >= 5) {
                                    AppLog.debug(logTag, "no location or too many redirects..");
                                    callback.onResult(null);
                                    return;
                                }
                                // A relative Location is resolved against the URI just requested.
                                location = targetURL.resolve(location).toString();
                                // Updated before the next pass so the next client's trust manager
                                // checks the new host.
                                currentUrl = location;
                                AppLog.debug(logTag, "redirectflag is true..");

                                redirects++;
                                // follow the redirect without reading this response
                                continue;
                            }
                        }

                        AppLog.debug(logTag, "redirectflag is " + redirectflag);
                        // The body is read before the callback runs, while the connection manager
                        // is still open; the finally block shuts it down afterwards.
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                        AppLog.debug("TIME", ">>>>>>>5Facet Rev>>>>>>>>>>");
                        TimeUtil.timeEnd("Network time( trustFacet 또는 해지 )");

                        CheckAuthTime.timeEnd(false);

                        AppLog.debug("NetWork LOG", " response : " + response.toString());
                        AppLog.debug("NetWork LOG", " responseString : " + responseString);
                        AppLog.debug("NetWork LOG", "=================================");

                        callback.onResult(responseString);
                    } while (redirectflag);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                } finally {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }


            }
        });

        thread.start();
    }


    /**
     * Returns null if the trust manager or factory cannot be built; it uses whatever host
     * currentUrl holds at the moment of the call.
     */
    private static SSLSocketFactory createSslSocketFactory(){

        try {
            SslHostTrustManager trustManager = new SslHostTrustManager();
            trustManager.setHostFromUrl(currentUrl);
            trustManager.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            TlsSocketFactory socketFactory = new TlsSocketFactory(trustManager);
            return socketFactory;
        }catch (Exception e){
            return null;
        }


    }

    private static HttpClient createHttpClient() {
        try {
            SSLSocketFactory socketFactory = createSslSocketFactory();

            HttpParams params = new BasicHttpParams();

            // Connect and read timeouts come from KFIDOType fields.
            HttpConnectionParams.setConnectionTimeout(params, KFIDOType.mConnectTimeOut);     /* 서버와 연결 Timeout */
            HttpConnectionParams.setSoTimeout(params, KFIDOType.mReadTimeOut);       /* Socket Read Timeout */

            HttpProtocolParams
                    .setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            // https uses the host-bound factory on port 443, and plain http uses the default
            // socket factory on port 80.
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

            ClientConnectionManager connManager = new ThreadSafeClientConnManager(
                    params, schemeRegistry);

            return new DefaultHttpClient(connManager, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
