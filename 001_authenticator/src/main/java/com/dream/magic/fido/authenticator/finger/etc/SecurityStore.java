/*
 * Ties an AES key in the Android Keystore to the device's fingerprint enrollment so a later call
 * can tell whether that enrollment changed. setFingerPrintState creates the key under a
 * caller-given alias. isChangedState later reloads the key and tries to initialize a cipher with
 * it. Both methods first check the API level and the sensor status, and they report results as
 * STATE_ codes because they catch exceptions inside.
 */
package com.dream.magic.fido.authenticator.finger.etc;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.dream.magic.lib_fingerauth.util.CommonUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class SecurityStore {
    private Context context = null;
    /**
     * Result codes for both public methods; STATE_NOT_SUPPORT_DEVICE is also the result when an
     * exception is caught.
     */
    public static int STATE_NOT_SUPPORT_DEVICE = 1000;
    public static int STATE_NOT_REGI_STATE = 1001;
    public static int STATE_CHANGED = 1002;
    public static int STATE_NORMAL = 1003;

    public static final String aliasName = "MAGIC_FIDO";


    public SecurityStore(Context context) {
        this.context = context;
    }

    /**
     * Returns STATE_NORMAL only if the key is generated. API level 21 or lower, no sensor, no
     * enrolled fingerprint, a null alias or any exception all give STATE_NOT_SUPPORT_DEVICE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int setFingerPrintState(String aliasName) {
        int state = STATE_NOT_SUPPORT_DEVICE;

        int ver = CommonUtil.getAPIVersion();
        if (ver <= Build.VERSION_CODES.LOLLIPOP) {
            return state;
        }

        // API 22 passes the check above, but getFingerprintStatus returns -1 below API 23, so it
        // also ends as STATE_NOT_SUPPORT_DEVICE.
        if (getFingerprintStatus() == 200) {
            if (aliasName != null) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                    // Using the key needs user authentication. On API 24 and above, enrolling a
                    // new fingerprint also invalidates the key, and isChangedState relies on that.
                    KeyGenParameterSpec.Builder builder =
                            new KeyGenParameterSpec.Builder(aliasName,
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setUserAuthenticationRequired(true)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                    if (Build.VERSION.SDK_INT >= 24) {
                        builder.setInvalidatedByBiometricEnrollment(true);
                    }

                    keyGenerator.init(builder.build());
                    keyGenerator.generateKey();
                    state = STATE_NORMAL;
                } catch (KeyStoreException e) {

                } catch (NoSuchAlgorithmException e) {

                } catch (CertificateException e) {

                } catch (IOException e) {

                } catch (NoSuchProviderException e) {

                } catch (InvalidAlgorithmParameterException e) {

                } catch (Exception e) {

                }
            }
        }
        return state;
    }

    /**
     * Checks run in order: API level, then whether the alias exists (STATE_NOT_REGI_STATE), then
     * sensor status, then cipher setup; the first check that fails decides the result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int isChangedState(String aliasName) {
        int state = STATE_NOT_SUPPORT_DEVICE;
        int ver = CommonUtil.getAPIVersion();
        if (ver <= Build.VERSION_CODES.LOLLIPOP) {
            return state;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(aliasName) == false) {
                return STATE_NOT_REGI_STATE;
            }

            if (getFingerprintStatus() == 200) {
                SecretKey key = (SecretKey) keyStore.getKey(aliasName, null);
                Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                        KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7);
                // Initializing for encryption is enough for the Keystore to reject an invalidated
                // key; no data is encrypted.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                state = STATE_NORMAL;
            } else {
                // A sensor with no enrolled fingerprint (status 100), or no usable sensor (-1), is
                // reported as a change, not as unsupported.
                return STATE_CHANGED;
            }

        } catch (KeyPermanentlyInvalidatedException e) {
            // The Keystore throws this once the key is permanently invalidated, for example by a
            // new fingerprint enrollment when the key was created on API 24 or above.
            state = STATE_CHANGED;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * Returns 200 when a sensor exists and at least one fingerprint is enrolled, and 100 when a
     * sensor exists with none enrolled. It returns -1 below API 23, with no sensor, or when the
     * lookup throws.
     */
    private int getFingerprintStatus() {
        int state = -1;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);

                if (fingerprintManager.isHardwareDetected()) {
                    if (fingerprintManager.hasEnrolledFingerprints() == true) {
                        return 200;    // fingerprint sensor and enrolled.
                    }

                    return 100;    // fingerprint sensor but not enrolled.
                }
            }
        } catch (Exception ex) {

        }

        return state;         // not support
    }
}
