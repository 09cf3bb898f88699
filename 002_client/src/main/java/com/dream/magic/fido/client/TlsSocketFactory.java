/*
 * Supplies sockets to the Apache HTTP client that use only TLS 1.2 and judge server certificates
 * with the given trust manager. The constructor passes that manager's key store to the base class,
 * then builds a separate TLS 1.2 context around the trust manager. Both createSocket methods take
 * sockets from this context rather than from the base class, and limit their enabled protocols to
 * TLS 1.2.
 */
package com.dream.magic.fido.client;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
	// ---Global variable---
	private SSLContext sslContext = null;

	// ---Constructor---
	public TlsSocketFactory(SslHostTrustManager trustManager)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		super(trustManager.getKeyStore());
		sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, new TrustManager[] { trustManager },
				new SecureRandom());
	}

	// ---Public methods---
	public final SSLContext getSslContext() {
		return sslContext;
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = null;

		sslSocket = (SSLSocket) this.sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		// Setting the list explicitly keeps the socket from negotiating any other protocol the
		// platform enables by default.
		sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
		// Uses the hostname verifier set on the base class; it throws if the peer certificate does
		// not match the host.
		getHostnameVerifier().verify(host, sslSocket);

		return sslSocket;
	}

	/**
	 * Returns an unconnected socket for the client to connect later; unlike the layered overload,
	 * no hostname check runs here.
	 */
	public final Socket createSocket() throws IOException {
		SSLSocket sslSocket = null;

		sslSocket = (SSLSocket) this.sslContext.getSocketFactory()
				.createSocket();
		sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });

		return sslSocket;
	}
}
