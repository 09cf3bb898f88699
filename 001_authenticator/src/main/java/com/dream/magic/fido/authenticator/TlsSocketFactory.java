/*
 * Apache SSLSocketFactory subclass that makes every socket from a TLSv1.2 SSLContext whose only
 * trust manager is the given HostnameTrustManager, so AttestationFetcher's https scheme uses those
 * checks.
 */
package com.dream.magic.fido.authenticator;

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

public final class TlsSocketFactory extends SSLSocketFactory{

	private SSLContext sslContext = null;

	public TlsSocketFactory(HostnameTrustManager trustManager)
			throws KeyManagementException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException {
		super(trustManager.getKeyStore());

		// Both createSocket methods use this context rather than the superclass's own.
		sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		
	}

	public final SSLContext getSslContext(){
		return this.sslContext;
	}
	
	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already connected socket, limits it to TLSv1.2, then runs the
		// inherited hostname verifier against host before returning.
		SSLSocket sslsocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);

		sslsocket.setEnabledProtocols(new String[] {"TLSv1.2"});
		getHostnameVerifier().verify(host, sslsocket);

		return sslsocket;	
	}

	@Override
	public final Socket createSocket() throws IOException {
		// Returns an unconnected socket limited to TLSv1.2.
		SSLSocket sslsocket = (SSLSocket) sslContext.getSocketFactory().createSocket();

		sslsocket.setEnabledProtocols(new String[] {"TLSv1.2"});
		return sslsocket;
	}

}
