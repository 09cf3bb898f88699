/*
 * Fetches an attestation response over HTTP(S) on a background thread and hands the body to a
 * ResponseCallback. requestAttestation records the URL and builds a fresh client whose https
 * scheme uses TlsSocketFactory with a HostnameTrustManager bound to that URL's host. It then sends
 * a GET that carries the request data in a ReqAttestation header and reports the body, or null on
 * a non-200 status or any exception. The url, httpClient, fetchThread and statusCode fields are
 * shared by the worker thread and the caller, so cancel and getStatusCode act on whatever the last
 * request left.
 */
package com.dream.magic.fido.authenticator;

import android.annotation.TargetApi;
import android.os.Build;

import com.dream.magic.fido.authenticator.asm.api.ASMReqResAttestKeyHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMRegisterHandler;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AttestationFetcher {

	private final String tag = AttestationFetcher.class.getSimpleName();
	private String url = null;
	private HttpClient httpClient = null;
	private int connectTimeout = 10000;
	private int socketTimeout = 20000;
	private Thread fetchThread = null;
	private int statusCode = 0; 

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public final void requestAttestation(final String attestationUrl, final String reqAttestation, final ResponseCallback callback) {
				
		// Each call replaces fetchThread, so cancel only reaches the most recent request.
		this.fetchThread = new Thread(){
			@Override
			public void run() {

				com.dreamsecurity.etc.TimeUtil.timeStart("start Network time(ASM response) ");
				CheckAuthTime.timeStart();
				// Holding the shared ASMReqResAttestKeyHandler.syncObject lock makes this request
				// wait for, and block, any other code synchronized on that object.
				synchronized(ASMReqResAttestKeyHandler.syncObject)
				{
					// The local copy lets the finally block shut the connection down even after
					// the field is cleared below or by cancel.
					HttpClient client = null;
					try
					{						
						// url must be set before createHttpClient, because createSslSocketFactory
						// reads it to pick the host the certificate is checked against.
						url = attestationUrl;
						
						client = httpClient = createHttpClient();
						URI uri = new URI(url);
						
						HttpGet httpget = new HttpGet();
						httpget.setURI(uri);
						
						FAuthLog.debug(tag, "Attestation URL : " + attestationUrl);
						FAuthLog.debug("NetWork LOG", "URL : " + attestationUrl);
						
						httpget.setHeader("Cache-Control", "no-cache");
						httpget.setHeader("Pragma", "no-cache");
						httpget.setHeader("ReqAttestation", reqAttestation);

						FAuthLog.debug(tag, "ReqAttData : " + reqAttestation);
						FAuthLog.debug("NetWork LOG", "ReqAttData : " + reqAttestation);

						HttpResponse httpResponse = httpClient.execute(httpget);

						// statusCode is kept in the field so getStatusCode can read it later. It
						// keeps its old value if execute throws.
						statusCode = httpResponse.getStatusLine().getStatusCode();
						FAuthLog.debug(tag, "stat is " + statusCode);
						String responseData = EntityUtils.toString(
								httpResponse.getEntity(), HTTP.UTF_8);
						FAuthLog.debug(tag, "response Data " + responseData);
						FAuthLog.debug("NetWork LOG1", "response Data  : "+ responseData);
						FAuthLog.debug("NetWork LOG", "=================================");				
						CheckAuthTime.timeEnd(false);
						
						// After the body has been read the field is cleared, so a later cancel
						// only interrupts the thread and the finally block does the shutdown.
						httpClient = null;
						
						// The callback fires only while ASMRegisterHandler.inProgress is true;
						// otherwise the result is dropped and the caller hears nothing. For
						// example, a 404 with inProgress true delivers null.
						if(statusCode == 200 && ASMRegisterHandler.inProgress == true){
							callback.onResponse(responseData);
						}else{
							if(ASMRegisterHandler.inProgress == true)
								callback.onResponse(null);
						}
					}catch(Exception e)
					{
						e.printStackTrace();
						if(ASMRegisterHandler.inProgress == true)
							callback.onResponse(null);
					}finally
					{
						if(client != null)
							client.getConnectionManager().shutdown();
					}
				}				
			}
		};

		fetchThread.start();
	}
	
	public final int getStatusCode(){
		return statusCode;
	}
	
	/**
	 * Interrupts the worker and, if a request is still running, shuts down its connection manager,
	 * which closes its open connections; any error here is only printed.
	 */
	public final void cancel(){
		try {
			if (fetchThread != null) {
				FAuthLog.debug(tag, ">>>> Compulsion Close Thread");
				fetchThread.interrupt();
			}
			if (httpClient != null) {
				FAuthLog.debug(tag, ">>>> Compulsion ShutDown");
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if building the TLS factory throws.
	 */
	private SSLSocketFactory createSslSocketFactory() {
		try {
			

			HostnameTrustManager trustManager = new HostnameTrustManager();

			// the host of the current URL is checked against the server certificate
			trustManager.setHostFromUrl(url);

			trustManager
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			return new TlsSocketFactory(trustManager);

		} catch (Exception e) {		
			return null;
		}
	}
	
	/**
	 * Builds a client with a 10 s connect timeout and a 20 s read timeout, plain sockets for http
	 * on port 80, and TlsSocketFactory for https on port 443. If any step throws, a
	 * DefaultHttpClient with library defaults is returned instead, without these timeouts or the
	 * custom TLS factory.
	 */
	private HttpClient createHttpClient() {
		try {	
			TlsSocketFactory sf = (TlsSocketFactory) createSslSocketFactory();
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();

			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			
			cm.closeExpiredConnections();
			
			return new DefaultHttpClient(cm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}

	}
	
	
}
