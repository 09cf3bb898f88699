package com.dream.magic.fido.client;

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
 * Ssl host trust manager
 * <p>
 * This is trust manager which verify host's certificate for ssl connection.
 * It verifies the host name of the certificate and then
 * checks the chain against the system certificate store.
 * </p>
 */
public final class SslHostTrustManager implements X509TrustManager {

    private String host;
    private X509HostnameVerifier hostnameVerifier;

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // do nothing
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty server certificate chain");
        }

        {
            if (SSLEnableFlag.getSSLEnable()) {
                X509Certificate cert = chain[0];
                cert.checkValidity();
                try {
                    hostnameVerifier.verify(host, cert);
                } catch (SSLException e) {
                    throw new CertificateException(e.getMessage());
                }
            }

            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);

                X509TrustManager x509tm = (X509TrustManager) tmf.getTrustManagers()[0];
                x509tm.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                // ignored; the check below is decisive
            }
            //check android system certificate store
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);

                X509TrustManager x509tm = (X509TrustManager) tmf.getTrustManagers()[0];
                x509tm.checkServerTrusted(chain, authType);
            } catch (Exception e) {
                throw new CertificateException(e.getMessage());
            }
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * Sets host from url
     * <p>
     * This sets host to validate host by certificate.
     * </p>
     * @param url the url of host
     */
    public final void setHostFromUrl(String url) {
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a hostname verifier
     * @param verifier the hostname verifier to be set
     */
    public final void setHostnameVerifier(X509HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }

    public final KeyStore getKeyStore()  {
        return null;
    }
}
