/*
 * Decides whether a TLS server chain is accepted for one HttpHelper request and keeps the server's
 * leaf certificate for later lookup. HttpHelper sets the host and hostname verifier before
 * connecting, and Tls12SocketFactory puts this object in its SSLContext, so checkServerTrusted
 * runs during the handshake. Date and hostname checks run only while SSLEnableFlag is on, and the
 * final verdict comes from the platform's default trust store.
 */
package com.dream.magic.fido.rpsdk.https;

import com.dream.magic.fido.rpsdk.util.FidoLogger;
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

/**
 * CA 인증 및 java 기본 ca 인증 시행
 * */
public final class  ServerTrustManager implements X509TrustManager {


    private String host = null;
    private X509HostnameVerifier hostnameVerifier = null;
    private KeyStore keyStore = null;

    /**
     * DER bytes of chain[0] from the latest checkServerTrusted call; stored before any check, so
     * they are set even when the chain is rejected.
     */
    private byte[] encodedCertificate = null;

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // do nothing
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        if (chain != null && chain.length > 0) {
            this.encodedCertificate = chain[0].getEncoded();
        }

        if (chain == null || chain.length <= 0) {
            throw new CertificateException("Server certificate chain is empty");
        }
        X509Certificate certificate = chain[0];
        // With the SSL flag off only the date and hostname steps are skipped; the chain is still
        // checked against the default trust store below, as in the client and the authenticator.
        if(SSLEnableFlag.getSSLEnable()) {
            certificate.checkValidity();

            try {
                this.hostnameVerifier.verify(this.host, certificate);
            } catch (SSLException e) {
                throw new CertificateException(e.getMessage());
            }
        }

        try {
            TrustManagerFactory tmfCA = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // With a null keyStore TrustManagerFactory falls back to the default trust store;
            // failures here are only logged, so the outcome rests on the check below.
            tmfCA.init(keyStore);
            X509TrustManager tmCA = (X509TrustManager)tmfCA.getTrustManagers()[0];

            tmCA.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            FidoLogger.log(this.getClass().getSimpleName(), "CA TrustManager e : "+e.getMessage());
        }

        try {
            TrustManagerFactory tmfJava = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfJava.init((KeyStore)null);
            X509TrustManager tmJava = (X509TrustManager)tmfJava.getTrustManagers()[0];

            // A rejection from the default store is rethrown as CertificateException, which aborts
            // the handshake.
            tmJava.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            FidoLogger.log(this.getClass().getSimpleName(), "JAVA TrustManager e : "+e.getMessage());
            throw new CertificateException(e.getMessage());
        }




    }


    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * host 를 설정 하는 함수.
     * */
    public final void setHost(String host) {
        // Only the host part of the URL is kept, e.g. a URL with host h, port 8443 and a path
        // gives h; a malformed URL leaves the previous host in place.
        try {
            URL url = new URL(host);
            this.host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * host name verifier 를 설정 하는 함수.
     * */
    public final void setHostnameVerifier(X509HostnameVerifier verifier) {
        this.hostnameVerifier = verifier;
    }

    public final byte[] getEncodedCertificate() {
        return this.encodedCertificate;
    }
}
