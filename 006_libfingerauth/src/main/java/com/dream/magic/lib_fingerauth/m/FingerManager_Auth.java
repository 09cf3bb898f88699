/*
 * Drives fingerprint registration and verification for an activity. getFingerState queries the
 * platform fingerprint service and records whether hardware exists, and registerFingerScan and
 * verifyFinger open a FingerDialogFragment only after that flag is set, so getFingerState must be
 * called first. Full-screen style, UI values and a state-check alias are set beforehand and passed
 * on to the dialog. When state checking is on, an AndroidKeyStore AES key under the given alias is
 * used to detect enrolment changes. Static cipher and pending-alias fields let
 * checkChangeFingerStateOreo, on API 26 and 27, test that key later or create it if it was
 * missing.
 */
package com.dream.magic.lib_fingerauth.m;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.dream.magic.lib_fingerauth.FingerPrintCallBack;
import com.dream.magic.lib_fingerauth.FingerResultHandler;
import com.dream.magic.lib_fingerauth.FingerDialogFragment;
import com.dream.magic.lib_fingerauth.util.CommonUtil;
import com.dream.magic.lib_fingerauth.util.FingerResult;
import com.dream.magic.lib_fingerauth.util.LogUtil;
import com.dream.magic.lib_fingerauth.util.ResourceUtil;
import com.dream.magic.lib_fingerauth.util.UiCustomValues;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerManager_Auth {

    private Context activityContext = null;
    private FingerPrintCallBack fingerCallback = null;
    /**
     * Set only by getFingerState and never reset to false; it gates both methods that open a
     * dialog.
     */
    private boolean hardwareDetected = false;

    private FingerDialogFragment dialogFragment = null;

    private boolean fullScreen = false;

    // alias of the AndroidKeyStore key used to detect fingerprint changes
    private String keyAlias = null;

    /**
     * When true, verifyFinger first checks the key under keyAlias, and the dialog is also told to
     * check state.
     */
    private boolean stateCheckEnabled = false;

    public FingerManager_Auth(Context context, FingerPrintCallBack callback) {
        this.activityContext = context;
        this.fingerCallback = callback;

        // pendingKeyAlias is static, so creating a manager clears any alias left pending by an
        // earlier instance.
        pendingKeyAlias = null;
    }

    /** Sets the display style of the finger authenticator
     * @param nStyle - integer, 1 for fullscreen
     */
    public void setFullScreen(int nStyle) {
        // Values other than 1 leave the flag unchanged, so full screen cannot be turned off once
        // set.
        if (nStyle == 1) {
            this.fullScreen = true;
        }
    }

    /** Sets the custom values of images, text and layout associated with the style
     *  of the Finger and PIN authenticator
     * @param userCustomVals - Hastable with the custom keys and values
     */
    public void setUICustomValue(Hashtable userCustomVals) {

        UiCustomValues custom = UiCustomValues.getInstance();
        // The table goes into a process-wide singleton, so it applies to every dialog shown
        // afterwards, not only to this manager's.
        custom.setCustomValues(userCustomVals);

    }

    /** Returns to the calling activity
     * one of three values indicating if the device supports VerifyFinger
     * 100 unable to use finger, 101 no finger registered, 102 able
     */
    public int getFingerState() {


        // Stays 100 below API 23, when there is no hardware, or when the service call throws; with
        // hardware present but no enrolled prints the result is 101.
        int FingerState = FingerResult.STATE_UNABLE_DEVICE;

        if(CommonUtil.isAboveTargetApiVersion(Build.VERSION_CODES.M)) {

                try {

                    FingerprintManager manager = (FingerprintManager) activityContext.getSystemService(FingerprintManager.class);
                    boolean detectHardware = false;

                    // The assignment sits inside the condition; the hardware flag is cached here
                    // for registerFingerScan and verifyFinger.
                    if( detectHardware = manager.isHardwareDetected()) {
                        this.hardwareDetected = true;
                        boolean detectFinger = false;

                        if (detectFinger =manager.hasEnrolledFingerprints() ) {

                            FingerState = FingerResult.STATE_ABLE;
                        }
                        else {

                            FingerState = FingerResult.STATE_NOT_REGI_FINGER;
                        }
                    }

                }
                catch(Exception ex) {
                }
        }

        return FingerState;
    }

    /** Opens the Register finger
     *  @return boolean value whether it can open register finger
     */
    public boolean registerFingerScan() {

        // False when getFingerState has not run or found no hardware; in that case nothing is
        // shown and false is returned.
        if ( this.hardwareDetected == true ) {

            dialogFragment = new FingerDialogFragment();
            dialogFragment.initialize(FingerDialogFragment.MODE_REGISTER, fingerCallback, fullScreen);
            // The context must be an Activity, because it is cast to reach the fragment manager.
            dialogFragment.show(((Activity) activityContext).getFragmentManager(), "myFragment");
        }
        return this.hardwareDetected;
    }


    /** Set the verify type is change finger state check
     */
    public void setFingerStateCheck(boolean isStateCheck, String token) {

        // The token serves as the keystore alias, which isFingerKeyInvalidated reads when
        // verifyFinger runs.
        this.keyAlias = token;
        this.stateCheckEnabled = isStateCheck;
    }

    /** Call at verify finger scan
     * @return boolean value whether it can open verify finger
     */
    public boolean verifyFinger() {

        LogUtil.d(this.getClass().getSimpleName(), " verifyFinger call ");

        if ( this.hardwareDetected == true ) {

            if(this.stateCheckEnabled) {

                // CHECK finger State!!!
                if(this.isFingerKeyInvalidated()) {

                    // Finger Change Noti!!
                    FingerResultHandler handler = new FingerResultHandler(activityContext, null , fingerCallback);
                    // An invalidated key is reported through the handler as message code 25
                    // instead of showing the dialog, and true is still returned because hardware
                    // exists.
                    handler.sendEmptyMessage(25);
                    return this.hardwareDetected;
                }
            }

            dialogFragment = new FingerDialogFragment();
            dialogFragment.initialize(FingerDialogFragment.MODE_VERIFY, fingerCallback, fullScreen);

            if(fullScreen) {

                int resStyleId = ResourceUtil.getStyleId(activityContext, "Authenticator.Full.Style");

                // getStyleId returns 0 when the app has no such style, so a fixed platform style
                // id is used instead.
                if(resStyleId == 0) {
                    resStyleId = 16973934;
                }

                dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, resStyleId);
            }

            // Set after initialize and before show, so the dialog has the flag when it appears.
            dialogFragment.setStateCheck(this.stateCheckEnabled);
            dialogFragment.show(((Activity) activityContext).getFragmentManager(), "myFragment");
        }

        return this.hardwareDetected;
    }

    /** Stop Fingerprint sensor
     */
    public void onStopVerifyFinger() {

        // Only a visible dialog is stopped; calling this before any verify or after dismissal does
        // nothing.
        if (dialogFragment != null && dialogFragment.isVisible()) {
            dialogFragment.stopScan();
        }
    }

    /**
     * Shared by all instances: the key check in verifyFinger initializes it, and
     * checkChangeFingerStateOreo later encrypts with it.
     */
    public static Cipher sFingerAliasCipher = null;
    private static String pendingKeyAlias = null;
    /**
     * False after a check found no key under the alias; checkChangeFingerStateOreo then creates
     * one.
     */
    private static boolean keyExists = true;

    // true when the stored key was invalidated by a fingerprint change
    private boolean isFingerKeyInvalidated() {
        // Initializing a cipher with an authentication-bound key throws
        // KeyPermanentlyInvalidatedException once enrolled fingerprints change, and that is the
        // only path returning true; other failures and a missing alias return false.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if(keyStore.containsAlias(this.keyAlias)) {
                keyExists = true;

                SecretKey key = (SecretKey) keyStore.getKey(this.keyAlias, null);

                // Created once and reused; only init runs again, so each call binds the current
                // key.
                if (sFingerAliasCipher == null) {
                    sFingerAliasCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                }

                sFingerAliasCipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // The alias is queued for checkChangeFingerStateOreo to generate, so the first
                // verification after setup has no key to compare and reports no change.
                keyExists = false;
                pendingKeyAlias = this.keyAlias;
            }
        }
        catch (KeyPermanentlyInvalidatedException e)
        {
            return true;
        }
        catch (KeyStoreException | CertificateException | UnrecoverableKeyException
                | IOException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e)
        {
            return false;
        }
        catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Returns true only on API 26 and 27, when encrypting with the cached cipher fails with a
     * padding or block-size error, which is taken to mean the key is invalidated; any other
     * exception gives false.
     */
    public static boolean checkChangeFingerStateOreo() {
        boolean fingerState = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            if (sFingerAliasCipher != null) {
                try {
                    // The 5 bytes are padded to one 16-byte AES block by PKCS7, so a working key
                    // encrypts them without error.
                    sFingerAliasCipher.doFinal("alias".getBytes());
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    // cipher key is in invalidated state
                    fingerState = true;
                } catch (Exception e) {
                }
            } else if (!keyExists && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pendingKeyAlias != null && !pendingKeyAlias.equalsIgnoreCase("")) {
                // Generate the key if it does not exist yet
                try {

                    // Reached only when no cipher was cached and an earlier check found the alias
                    // missing; the M check is already implied by the outer API range.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    // Requiring user authentication makes later cipher initialization fail with
                    // KeyPermanentlyInvalidatedException after enrolment changes, which is what
                    // isFingerKeyInvalidated tests.
                    KeyGenParameterSpec keyParam = new KeyGenParameterSpec.Builder(pendingKeyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build();

                    keyGen.init(keyParam);
                    keyGen.generateKey();

                } catch (KeyStoreException | NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared whether or not generation succeeded, so each missing key gets one
                    // attempt until isFingerKeyInvalidated queues it again.
                    pendingKeyAlias = null;
                }
            }
        }

        return fingerState;
    }

}
