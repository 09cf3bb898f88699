/*
 * Sends POST requests to a relying-party server on a new background thread and hands the outcome
 * to a callback. sendRequest carries a FIDO UAF message and, for type 1, also returns the server's
 * leaf certificate and any additionalTokens header. checkRegDevice posts a site and user id as
 * JSON and turns the reply's STATUS and CNT into a FidoResult. Both build a fresh HttpClient per
 * call whose https scheme uses a Tls12SocketFactory backed by a new ServerTrustManager, and keep
 * that trust manager and its SSLContext in static fields that getServerCertificate reads under the
 * same class lock.
 */
package com.dream.magic.fido.rpsdk.https;

import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Socket read timeout in milliseconds for each new client; 30 * 1000 gives 30 seconds without
     * data before a read fails.
     */
    private static int readTimeout = 30 * 1000;

    /**
     * Connection-establishment timeout in milliseconds, also 30 seconds by default; both timeouts
     * are read when a request builds its parameters, so a change affects only requests built
     * afterwards.
     */
    private static int connectTimeout = 30 * 1000;

    /**
     * SSL context of the latest request, replaced on every call; getServerCertificate reads its
     * client session cache.
     */
    private static SSLContext sslContext = null;

    private static String url = null;

    /**
     * Client of the latest request; each call creates a new one with its own connection manager.
     */
    private static HttpClient httpClient = null;

    /**
     * Trust manager of the latest request; after its handshake it holds the encoded leaf
     * certificate that getServerCertificate decodes when the session cannot supply one.
     */
    private static ServerTrustManager trustManager = null;

    /**
     * Both values are milliseconds; requests already past their parameter setup keep the old
     * values.
     */
    public static void setTimeouts(int connectTimeout, int readTimeout) {
        HttpHelper.connectTimeout = connectTimeout;
        HttpHelper.readTimeout = readTimeout;
    }

    /**
     * Returns at once after starting a worker thread, and every callback method runs on that
     * thread. type 1 delivers the body, certificate and token table through
     * onResponseWithCertificate, type 2 delivers only the body through onResponse, and any other
     * type gets no success callback. A null data sends a POST without a body.
     */
    public static void sendRequest(String url, int type,
                                   String data,
                                   ResponseCallback callback) {
        FidoLogger.log("TIME", ">>>>>>>2HTTP Send>>>>>>>>>>");
        FidoLogger.log("FidoSDK", "Http send url : " + url);
        FidoLogger.log("FidoSDK", "Http send data : "+ data);

        // Paired with CheckAuthTime.timeEnd, which this method reaches only for statuses below
        // 400.
        CheckAuthTime.timeStart();

        Thread thread = new Thread() {
            public void run() {
                try {
                    TimeUtil.timeEnd("Http send ");
                    TimeUtil.timeStart("Network time (rpsdk)");
                    Hashtable<String, String> additionalToken = new Hashtable<String, String>();
                    HttpPost httppost;
                    HttpResponse response;
                    String mes;
                    X509Certificate x509cert = null;
                    // The class lock covers everything that touches the static fields, from
                    // creating the trust manager to reading the certificate, so a concurrent
                    // sendRequest or checkRegDevice cannot swap sslContext or trustManager between
                    // this handshake and getServerCertificate; requests therefore run one at a
                    // time.
                    synchronized (HttpHelper.class) {
                    HttpHelper.url = url;
                    // A new trust manager per request, so the certificate it captures belongs to
                    // this server; setHost keeps only the host part of the URL for the hostname
                    // check.
                    HttpHelper.trustManager = new ServerTrustManager();
                    HttpHelper.trustManager.setHost(HttpHelper.url);
                    HttpHelper.trustManager.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    // The factory's SSLContext is built around this trust manager, so the TLS
                    // handshake calls its checkServerTrusted.
                    Tls12SocketFactory sf = new Tls12SocketFactory(HttpHelper.trustManager);
                    HttpHelper.sslContext = sf.getSslContext();
                    HttpParams httpparams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpparams, connectTimeout);
                    HttpConnectionParams.setSoTimeout(httpparams, readTimeout);
                    HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(httpparams, HTTP.UTF_8);
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", sf, 443));
                    ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpparams, schemeRegistry);
                    httpClient = new DefaultHttpClient(connectionManager, httpparams);
                    // A malformed url makes new URI throw URISyntaxException, which the catch
                    // below reports through onError.
                    URI uri = new URI(url);

                    httppost = new HttpPost();
                    httppost.setURI(uri);
                    httppost.setHeader("Content-Type", "application/fido+uaf; charset=utf-8");
                    httppost.setHeader("Accept", "application/fido+uaf");

                    FidoLogger.log(HttpHelper.class.getSimpleName(), "URL : " + url);

                    if(data != null) {
                        FidoLogger.log(HttpHelper.class.getSimpleName(), "data : " + data);
                        // The body is encoded as UTF-8 to match the charset declared in
                        // Content-Type.
                        httppost.setEntity(new StringEntity(data, HTTP.UTF_8));
                    }

                    response = httpClient.execute(httppost);
                    // The whole entity is read into a string before the connection manager is shut
                    // down, so mes holds the complete body.
                    mes = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    connectionManager.shutdown();
                    // Only type 1 needs the certificate; it is read while the lock is still held,
                    // so the static SSL state still belongs to this request.
                    if(type == 1) x509cert = getServerCertificate();
                    }
                    // Only the first header named additionalTokens, compared without case, is
                    // kept, and it is stored under the fixed key additionalTokens.
                    Header[] headers = response.getAllHeaders();
                    for(int i = 0; i < headers.length; i++) {
                        if(headers[i].getName().equalsIgnoreCase("additionalTokens")) {
                            additionalToken.put("additionalTokens", headers[i].getValue());
                            break;
                        }
                    }
                    // Callers receive null rather than an empty table when the header is absent.
                    if(additionalToken.size() == 0) additionalToken = null;
                    int resultStatus = response.getStatusLine().getStatusCode();
                    FidoLogger.log(HttpHelper.class.getSimpleName(), "Response Status : " + resultStatus);
                    // Any status of 400 or more goes to onError with status and body, e.g. a 404
                    // with body X gives SatusCode : 404/ Message : X; all codes below 400 continue
                    // as success.
                    if(resultStatus >= 400) {
                        callback.onError("SatusCode : " + resultStatus + "/ Message : " + mes);
                        return;
                    }

                    FidoLogger.log("NetWork LOG", "response (" + resultStatus + ") : "+ mes);
                    FidoLogger.log("NetWork LOG",
                            "===================================== ");

                    FidoLogger.log("TIME", ">>>>>>>3HTTP Rev>>>>>>>>>>");
                    CheckAuthTime.timeEnd(false);

                    if(type == 1) {
                        FidoLogger.log("TIME", " x509cert : "+ x509cert.getSubjectDN());
                        callback.onResponseWithCertificate(mes, x509cert, additionalToken);
                    } else if(type == 2) {
                        callback.onResponse(mes);
                    }

                } catch (Exception e) {
                    // Exceptions from URI parsing, socket setup, TLS trust checks, the request or
                    // reading the body end here, and onError receives the exception message, which
                    // may be null.
                    callback.onError(e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /* -----------------------------------------------------------
	 * Device 등록 확인
	 * --------------------------------------------------------- */
    public static void checkRegDevice(final String url,
                                      final String site,
                                      final String userId,
                                      final RegCheckCallback callback) {

        // As in sendRequest, the work runs on a new thread and the callback is invoked there, with
        // a FidoResult whose code is 0 on success or ERROR_NETWORK_STATE otherwise.
        FidoLogger.log("TIME", ">>>>>>>10HTTP Send>>>>>>>>>>");
        CheckAuthTime.timeStart();
        final Thread thread = new Thread() {
            public void run() {
                try {
                    TimeUtil.timeStart("start Network rpsdk checkRegDevice");
                    Hashtable<String, String> additionalToken = new Hashtable<String, String>();
                    HttpPost httppost;
                    HttpResponse response;
                    String mes;
                    // Same locking as sendRequest: the static SSL fields are rebuilt under the
                    // class lock, so this call waits for any request already in progress.
                    synchronized (HttpHelper.class) {
                    HttpHelper.url = url;
                    HttpHelper.trustManager = new ServerTrustManager();
                    HttpHelper.trustManager.setHost(HttpHelper.url);
                    HttpHelper.trustManager.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    Tls12SocketFactory sf = new Tls12SocketFactory(HttpHelper.trustManager);
                    HttpHelper.sslContext = sf.getSslContext();

                    HttpParams httpparams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpparams, connectTimeout);
                    HttpConnectionParams.setSoTimeout(httpparams, readTimeout);
                    HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(httpparams, HTTP.UTF_8);
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", sf, 443));
                    ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpparams, schemeRegistry);
                    httpClient = new DefaultHttpClient(connectionManager, httpparams);
                    URI uri = new URI(url);

                    httppost = new HttpPost();
                    httppost.setURI(uri);
                    httppost.setHeader("Cache-Control", "no-cache");

                    httppost.setHeader("Content-Type", "application/json");
                    httppost.setHeader("Accept", "application/json");

                    // The body is a JSON object with two keys, e.g. site S and userId U become
                    // {"site":"S","userId":"U"}.
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("site", site);
                    dataObject.put("userId", userId);

                    StringEntity strEntity = new StringEntity(dataObject.toString(), HTTP.UTF_8);
                    httppost.setEntity(strEntity);

                    FidoLogger.log(HttpHelper.class.getSimpleName(), "URL : " + url);
                    FidoLogger.log("NetWork LOG", "URL : " + url);
                    FidoLogger.log("NetWork LOG", "params : " + strEntity.toString());

                    response = httpClient.execute(httppost);

                    mes = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    connectionManager.shutdown();
                    }

                    FidoLogger.log(HttpHelper.class.getSimpleName(), "responseString :: [" + mes + "]");
                    FidoLogger.log("NetWork LOG", "responseString :: [" + mes + "]");

                    Header[] headers = response.getAllHeaders();
                    for (int i = 0; i < headers.length; i++) {
                        if (headers[i].getName().equalsIgnoreCase("additionalTokens")) {
                            // Unlike sendRequest, the key is the header name exactly as the server
                            // sent it.
                            additionalToken.put(headers[i].getName(), headers[i].getValue());
                            break;
                        }

                    }
                    if(additionalToken.size() == 0) {
                        additionalToken = null;
                    }

                    int resultStatus = response.getStatusLine().getStatusCode();
                    FidoLogger.log(HttpHelper.class.getSimpleName(), "Response Status : " + resultStatus);
                    FidoLogger.log("NetWork LOG", "Response Status : " + resultStatus);
                    TimeUtil.timeEnd("end Network rpsdk checkRegDevice");
                    FidoLogger.log("TIME", ">>>>>>>10HTTP Rev>>>>>>>>>>");
                    // Here the timer stops for every status, before the status is checked.
                    CheckAuthTime.timeEnd(false);

                    // A status of 400 or more yields ERROR_NETWORK_STATE with the status and body
                    // in the message.
                    if(resultStatus >= 400) {
                        FidoResult fido_result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, "SatusCode : " + resultStatus + "/ Message : " + mes);
                        callback.onResult(fido_result);
                        return;
                    }

                    String status = null; /** 상태*/
                    // The body must parse as a JSON object; anything else throws JSONException and
                    // is reported by the catch below.
                    JSONObject json = new JSONObject(mes);
                    // optString with a null fallback returns null when STATUS is absent, which
                    // leads to the STATUS is null result.
                    if(json.optString("STATUS", null) != null){
                        status = json.getString("STATUS");
                    }

                    if (status == null) {
                        FidoResult fido_result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, "STATUS is null");
                        callback.onResult(fido_result);
                        return;
                    } else {

                        // getString throws JSONException when CNT is absent, so a missing count
                        // reaches the catch and produces ERROR_NETWORK_STATE with that exception's
                        // message.
                        if (json.getString("CNT") == null) {
                            FidoResult fido_result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, "CNT is null");
                            callback.onResult(fido_result);
                            return;

                        } else {
                            // Success needs the exact, case-sensitive STATUS text Succeded; the
                            // CNT string then becomes the message of a result with code 0, e.g.
                            // CNT 2 gives code 0 and message 2.
                            if (status.equals("Succeded")) {

                                String responseResultCnt = json.getString("CNT");

                                FidoResult fido_result = new FidoResult(0, responseResultCnt);
                                callback.onResult(fido_result);
                                return;
                            }else {
                                String errorMessage = null;
                                // Any other STATUS becomes ERROR_NETWORK_STATE with the status
                                // followed by a bracketed detail; errorMessage is null here, so
                                // STATUS Failed yields Failed(null).
                                FidoResult fido_result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, status + "(" + errorMessage + ")");
                                callback.onResult(fido_result);
                                return;
                            }
                        }
                    }


                } catch (Exception e) {
                    // Any exception, including JSON parsing and TLS trust failures, becomes
                    // ERROR_NETWORK_STATE carrying the exception message.
                    FidoResult fido_result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, e.getMessage());
                    callback.onResult(fido_result);
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * Returns the server's leaf certificate for the last handshake on sslContext and must run
     * under the HttpHelper.class lock right after the request. It takes the first session id from
     * the client session cache and reads element 0 of that session's peer chain. If no session is
     * cached, the peer is unverified, peer chains are unsupported, or nothing was found, it
     * decodes the bytes the trust manager captured during checkServerTrusted. Returns null when
     * sslContext is null or decoding fails.
     */
    private static X509Certificate getServerCertificate() {
        X509Certificate x509cert = null;
        if(sslContext != null) {
            SSLSessionContext sslsessionContext = sslContext.getClientSessionContext();

            Enumeration<byte[]> sessionids = sslsessionContext.getIds();
            byte[] sessionid = null;
            if (sessionids != null && sessionids.hasMoreElements()) {
                sessionid = sessionids.nextElement();
                try {
                    javax.net.ssl.SSLSession session = sslsessionContext.getSession(sessionid);
                    // Element 0 of the peer chain is the server's own certificate.
                    x509cert = session.getPeerCertificateChain()[0];
                } catch (SSLPeerUnverifiedException e) {
                    // Decode the DER bytes the trust manager kept from chain[0] during the
                    // handshake.
                    byte[] b = trustManager.getEncodedCertificate();
                    try {
                        x509cert = X509Certificate.getInstance(b);
                    } catch (CertificateException e1) {
                        e1.printStackTrace();
                    }
                } catch (UnsupportedOperationException e) {
                    byte[] b = trustManager.getEncodedCertificate();
                    try {
                        x509cert = X509Certificate.getInstance(b);
                    } catch (CertificateException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs after either catch and after any exception not caught above, retrying
                    // the captured bytes once more whenever x509cert is still null.
                    if(x509cert == null) {
                        byte[] b = trustManager.getEncodedCertificate();
                        try {
                            x509cert = X509Certificate.getInstance(b);
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                byte[] b = trustManager.getEncodedCertificate();
                try {
                    x509cert = X509Certificate.getInstance(b);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Without an SSL context nothing is looked up and the method returns null.
            FidoLogger.log(HttpHelper.class.getSimpleName(), "tsslcontext is null");
        }
        return x509cert;
    }
}
