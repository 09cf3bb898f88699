/*
 * Holds the outcome of certificate registration that KCertInfo fills in. It stores the parsed
 * signing certificate, the decrypted signing private key, an optional key-management certificate,
 * and the private key encrypted under a biometric secret and a PIN. Its setters are protected, so
 * only the same package or subclasses can fill it.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.security.KeyPair;

public class KRegCert {

    private byte[] mEncBioPriKey = null;
    /**
     * Stays null when no PIN was given to KCertInfo.setEncPriKey.
     */
    private byte[] mEncPWPriKey = null;

    private X509Certificate mSGSignCert = null;
    private PKCS8PrivateKeyInfo mSGSignPri = null;
    private X509Certificate mSGKmCert = null;

    protected void setSGCertPair(X509Certificate SGSignCert, PKCS8PrivateKeyInfo SGSignPri, X509Certificate SGKmCert) {
        mSGSignCert = SGSignCert;
        mSGSignPri = SGSignPri;
        mSGKmCert = SGKmCert;
    }

    /**
     * Returns null unless both the signing certificate and private key are set; the public half
     * comes from the certificate.
     */
    public KeyPair getKPair() throws Exception {
        KeyPair kp = null;

        if (mSGSignCert != null && mSGSignPri != null) {
            kp = new KeyPair(mSGSignCert.getPublicKey(), mSGSignPri.getPrivateKey());
        }

        return kp;
    }

    public X509Certificate getSignCert() {
        return mSGSignCert;
    }

    public PKCS8PrivateKeyInfo getSignPriKey() {
        return mSGSignPri;
    }

    public X509Certificate getKmCert() {
        return mSGKmCert;
    }

    protected void setEncKeys(byte[] BioKey, byte[] PWKey) {
        mEncBioPriKey = BioKey;
        mEncPWPriKey = PWKey;
    }

    public byte[] getBioPriKey() {
        return mEncBioPriKey;
    }

    public byte[] getPWPriKey() {
        return mEncPWPriKey;
    }

}
