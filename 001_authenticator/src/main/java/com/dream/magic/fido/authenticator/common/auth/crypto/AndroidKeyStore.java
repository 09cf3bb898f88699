/*
 * Manages RSA key pairs kept under an alias in the Android KeyStore and wraps raw key data with
 * them. setHWAuthKeyPair generates a 2048-bit pair, stores the private key under the alias with an
 * embedded certificate and hands back the public key. encryptRawKey encrypts with that public key,
 * and getHWAuthKeyPair followed by decryptEncryptedKeyData reverses it. Each keystore method loads
 * the store before use. Methods that catch exceptions print them and rethrow AuthException, except
 * generateRSAKeyPair, which returns null instead.
 */
package com.dream.magic.fido.authenticator.common.auth.crypto;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyChain;
import android.util.Base64;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class AndroidKeyStore {
    private static final String TAG;
    /**
     * Key algorithm shared by key generation and the hardware-support check.
     */
    private static String Algorithm;

    static {
        TAG = AndroidKeyStore.class.getName();
        Algorithm = "RSA";
    }

    public static byte[] decryptEncryptedKeyData(final KeyStore.PrivateKeyEntry authKeyPair, final byte[] rawKeyData) throws AuthException {
        try {
            final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Mode 2 is Cipher.DECRYPT_MODE. The transformation must match the one in
            // encryptRawKey, or doFinal throws and the failure becomes AuthException.
            rsaCipher.init(2, authKeyPair.getPrivateKey());
            return rsaCipher.doFinal(rawKeyData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("전달된 Key Data를 복호화하는데 실패함");
        }
    }

    public static void deleteHWAuthKeyPair(String alias) throws AuthException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, here with a null parameter, before
            // entries can be read or changed.
            ks.load(null);
            ks.deleteEntry(alias);
        } catch (Exception e) {
            e.printStackTrace();

            throw new AuthException("Android KeyStore에서 AuthKeyPair를 삭제하는데 실패함");
        }
    }

    public static byte[] encryptRawKey(RSAPublicKey pub, byte[] rawKeyData)
            throws AuthException {
        try {
            Cipher rsaCipher = Cipher
                    .getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, pub);
            byte[] encryptedKeyData = rsaCipher.doFinal(rawKeyData);

            return encryptedKeyData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("전달된 Key Data를 암호화하는데 실패함");
        }
    }

    /**
     * Returns null instead of throwing when the generator cannot be obtained or fails;
     * setHWAuthKeyPair checks for that.
     */
    static KeyPair generateRSAKeyPair() {
        KeyPairGenerator keyPairGenerator = null;
        KeyPair generatedKeyPair = null;

        try {
            keyPairGenerator = KeyPairGenerator.getInstance(Algorithm);
            keyPairGenerator.initialize(2048, new SecureRandom());
            generatedKeyPair = keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return generatedKeyPair;
    }

    /**
     * Returns null when no entry exists for the alias, while an entry of another kind fails the
     * cast and becomes AuthException.
     */
    public static KeyStore.PrivateKeyEntry getHWAuthKeyPair(String alias) throws AuthException {
        KeyStore keyStore = null;
        KeyStore.PrivateKeyEntry keyEntry = null;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Load the key pair entry
            keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Android KeyStore에서 AuthPrivateKey를 조회하는데 실패함");
        }

        return keyEntry;
    }

    @TargetApi(18)
    public static boolean isHWSupported() {
        // API levels below 18 report no support. Otherwise RSA must be both supported and bound to
        // secure hardware according to KeyChain.
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        } else {
            return KeyChain.isKeyAlgorithmSupported(Algorithm)
                    && KeyChain.isBoundKeyAlgorithm(Algorithm);
        }
    }

    /**
     * The key pair is created in software by generateRSAKeyPair and then imported into the store,
     * replacing any earlier entry whose alias matches case-insensitively.
     */
    public static RSAPublicKey setHWAuthKeyPair(String alias) throws AuthException {
        KeyStore keyStore;
        KeyPair generatedKeyPair = generateRSAKeyPair();

        if (generatedKeyPair == null) {
            throw new AuthException("AuthKeyPair 생성에 실패하였음");
        }

        try {
            String x509cert = "MIIDkjCCAnqgAwIBAgIBGTANBgkqhkiG9w0BAQsFADA7MQswCQYDVQQGEwJLUjEWMBQGA1UEChMNRHJlYW1zZWN1cml0eTEUMBIGA1UEAwwLRklET19ST09UQ0EwHhcNMTYwMzI4MDAwMDAwWhcNMzYwMzI3MjM1OTU5WjA5MQswCQYDVQQGEwJLUjEWMBQGA1UEChMNRHJlYW1zZWN1cml0eTESMBAGA1UEAwwJMDAyMCNBMTAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmMTrt/qaxQSYUvH84o4tkJmFVOAY0U5PemKGJiz2Ky5QLq6isNd3bkXRGiwYCYhLR60im8b9s05vfsi9wKpl8kV7hrP2UHuMQE+FcA7Onc4Z5gI9lTxe2l3nkX0I2t5lG4nlzzhSu4FqnhRJ9rxNoMlrfxc/bj7dq5Pk6m2bkdM71fqN8VcrAuCc+L0IC0TYPLpyp5g1M00Ohh9EPL87h0kP1mBxgtOP0JD+EGfoOO56bpIOt4uG/LSImyfyi9fhJGc4AOyYoixtTORicaY/Mw7PBpqxqOgDnaErhjqgPP/7DsiJQu/4jSCYSWi6vN2OesKPTknPS3qik3EOn3g1pwIDAQABo4GiMIGfMAkGA1UdEwQCMAAwHQYDVR0OBBYEFAVJqm77Hptj+5CnAJBgiSCwm7fXMGMGA1UdIwRcMFqAFAkGLs99B+eiW+8DQTJ63olFjtszoT+kPTA7MQswCQYDVQQGEwJLUjEWMBQGA1UEChMNRHJlYW1zZWN1cml0eTEUMBIGA1UEAwwLRklET19ST09UQ0GCAQEwDgYDVR0PAQH/BAQDAgbAMA0GCSqGSIb3DQEBCwUAA4IBAQAx3I6T5BJVTTofzLHcNUURRv8hescV9M6XgGqIpmEHpWhCAWs0b9mFNY4UPbEynK0mqJFs8ACA9mzUFEzJ2ZBGwtaoSP/dSwpAB8hn5E2CSvQQCXrHjQprlh/Qajqf34sD6+ffAzeqvmJ8LZ2rzvIyMmTt5vGqzLvX/5UlM2gpNUzuWQiExoZ6rcfn8okVbqY9qzov47UNcSJsVLQoSpovl1zlUUHW783XnFZD9lCj37vWkL3hyEqXOb1+j1A9nPF3uFARv9M006MNBoHtQ0ARrDtSbKlxZo2jIEuSp2++RhGkOUDf8vheG1kxKvsdydA0mADywgZO+kDSthNQ9k/p";
            // The embedded certificate is parsed only to supply the one-element chain that
            // setKeyEntry requires alongside a private key.
            byte[] decoded = Base64.decode(x509cert.getBytes(), Base64.DEFAULT);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate myCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decoded));

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (isExistAlias(alias, keyStore.aliases())) {
                FAuthLog.debug(TAG, ">>Delete Aliases : " + alias);
                keyStore.deleteEntry(alias);
            }

            // 신규 생성영 KeyPair 매핑
            keyStore.setKeyEntry(alias, generatedKeyPair.getPrivate(), null, new java.security.cert.Certificate[]{myCert});
        } catch (Exception e) {
            e.printStackTrace();

            throw new AuthException("Android KeyStore에 AuthKeyPair를 저장하는데 실패함");
        }

        // Returns the public half of the generated pair, not a key read from the certificate.
        return (RSAPublicKey) generatedKeyPair.getPublic();
    }

    /**
     * Scans the enumeration, logging each alias, and stops at the first case-insensitive match. A
     * null enumeration yields false.
     */
    private static boolean isExistAlias(String alias, Enumeration<String> aliases) {
        boolean result = false;

        if (aliases != null) {
            while (aliases.hasMoreElements()) {
                String element = aliases.nextElement();
                FAuthLog.debug(TAG, ">>Find Keystore : " + element);

                if (element.equalsIgnoreCase(alias)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
