/*
 * Checks the server certificate chain for TlsSocketFactory. When SSLEnableFlag is off, the chain
 * is checked only by the platform's default trust manager. When it is on, the leaf certificate's
 * validity dates and its match to the host set by setHostFromUrl are checked first, then the
 * default trust manager.
 */
package com.dream.magic.fido.authenticator;

import com.dream.magic.fido.uaf.util.SSLEnableFlag;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public final class HostnameTrustManager implements X509TrustManager {

	private String expectedHost;
	private X509HostnameVerifier hostnameVerifier;

	@Override
	public final void checkClientTrusted(X509Certificate[] arg0, String arg1)
			throws CertificateException {
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		
		if (certs == null || certs.length <= 0) {
			throw new CertificateException("Empty server certificate chain");
		}

		if (!SSLEnableFlag.getSSLEnable()) { 
			
			checkWithDefaultTrustManager(certs, authType);
			return;
		}
		// From here on hostnameVerifier must already be set, because calling verify on null throws
		// a NullPointerException that escapes the SSLException catch.
		X509Certificate serverCert = certs[0];
		
		serverCert.checkValidity();

		try {// hostname check
			hostnameVerifier.verify(expectedHost, serverCert);
		} catch (SSLException sslException) {
			throw new CertificateException(sslException.getMessage());
		}

		try {// trust check with the default trust manager; a failure is ignored here
			

			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);

			// Takes the first trust manager the default factory returns and casts it to
			// X509TrustManager.
			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory
					.getTrustManagers()[0];

			trustManager.checkServerTrusted(certs, authType);
		} catch (Exception e) {
		}

		try {// trust check with the default trust manager; a failure rejects the certificate
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);

			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory
					.getTrustManagers()[0];

			trustManager.checkServerTrusted(certs, authType);			
			
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}
	}

	/**
	 * Any failure other than a CertificateException, such as a missing algorithm, is wrapped in
	 * CertificateException, so callers see one exception type.
	 */
	private static void checkWithDefaultTrustManager(X509Certificate[] certs, String authType)
			throws CertificateException {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);

			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory
					.getTrustManagers()[0];

			trustManager.checkServerTrusted(certs, authType);
		} catch (CertificateException e) {
			throw e;
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Stores only the host part of the URL, dropping the scheme, port and path; a malformed URL is
	 * printed and leaves the previous host in place.
	 */
	public final void setHostFromUrl(String url) {
		try {
			URL serverUrl = new URL(url);
			expectedHost = serverUrl.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public final void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Returns null; TlsSocketFactory passes this to its superclass constructor, and trust
	 * decisions come from this class through the SSLContext instead.
	 */
	public final KeyStore getKeyStore() {
		return null;
	}
}
