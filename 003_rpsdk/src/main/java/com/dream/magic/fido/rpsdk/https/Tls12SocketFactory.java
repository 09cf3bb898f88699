/*
 * Apache socket factory whose sockets come from a TLSv1.2 SSLContext that trusts only the given
 * ServerTrustManager. HttpHelper registers it for the https scheme and reads its SSLContext
 * afterwards to find the server certificate.
 */
package com.dream.magic.fido.rpsdk.https;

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

/**
 * TLSv1.2 설정
 * */
public final class Tls12SocketFactory extends SSLSocketFactory {

    private SSLContext sslContext = null;

    public Tls12SocketFactory(ServerTrustManager trustManager)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException {
            // The base class's own SSL setup is not used for sockets; both createSocket overrides
            // go through sslContext.
            super((java.security.KeyStore) null);
            this.sslContext = SSLContext.getInstance("TLSv1.2");
            this.sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
    }

    public final SSLContext getSslContext() {
        return this.sslContext;
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket ssl = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
			// Layered sockets are limited to TLSv1.2 and then checked with the base class's
			// hostname verifier; a mismatch throws an IOException that ends the request.
			getHostnameVerifier().verify(host, ssl);
        return ssl;
    }


    @Override
    public final Socket createSocket() throws IOException {
        SSLSocket ssl = (SSLSocket) this.sslContext.getSocketFactory().createSocket();
			ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
        return ssl;
    }
}
