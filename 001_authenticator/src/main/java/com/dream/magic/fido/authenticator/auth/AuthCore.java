/*
 * Bridges Java callers to a native library for the authenticator's register, sign, key-recovery
 * and attestation-key operations. The constructor loads the library, so an instance must exist
 * before any native method is called. Each public method only forwards its arguments, adding the
 * stored Context where the native signature takes one. The first argument of most native calls is
 * a Java object (the register or sign handler, a key-cert util, or an attestation handler), which
 * the native side receives along with the data.
 */
package com.dream.magic.fido.authenticator.auth;

import android.content.Context;

import com.dream.magic.fido.authenticator.asm.api.ASMReqResAttestKeyHandler;
import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.KCertUtil;
import com.dream.magic.fido.uaf.protocol.kfido.ResponseAttestationKey;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.security.PrivateKey;

public class AuthCore {

    /**
     * Captured at construction and passed to every native call that takes a Context; the three
     * attestation-key calls do not receive it.
     */
    private Context context;
    private native byte[] processRegister(Object authRegister, Context context, byte[] cmd, KCertInfo kcertInfo, byte[] bioData, byte[] pinData, byte[] pattern);
    private native byte[] processSign(Object authSign, Context context, byte[] cmd, boolean bio, byte[] pinData, boolean isAuth, X509Certificate svrCert);
    private native byte[] getSecretPriKey(Object authCore, Context context, byte[] desKey, PrivateKey svrPriKey, byte[] encHMAC);
    private native byte[] getBioSecretKey(Object authCore, Context context, byte[] encKey, byte[] localKey);
    private native String getRequestAttestationData(Object asmReqResAttestKeyHandler, String aaid, byte[] data);
    private native byte[] getResponseAttestationData(Object asmReqResAttestKeyHandler, ResponseAttestationKey data);
    private native byte[] getDecAttestKey(byte[] iv, byte[] key, byte[] salt, String transactionType);


    public AuthCore(Context context) {
        this.context = context;
        try {
            // The absolute path under the app's data directory is tried first. If that load throws
            // UnsatisfiedLinkError, the system library path is searched by short name instead. A
            // failure of that second load propagates out of the constructor.
            String libSoPath = this.context.getApplicationInfo().dataDir + "/lib/";
            System.load(libSoPath + "libMagicAuthenticator.so");
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("MagicAuthenticator");
        }
    }

    public byte[] processRegister(Auth_Register authRegister, byte[] cmd, KCertInfo kcertInfo, byte[] bioData, byte[] pinData, byte[] pattern) throws Exception {
        return processRegister(authRegister, context, cmd, kcertInfo, bioData, pinData,pattern);
    }

    public byte[] processSign(Auth_Sign authSign, byte[] cmd, boolean bio, byte[] pinData, boolean isAuth, X509Certificate kcr) {
        return processSign(authSign, context, cmd, bio, pinData, isAuth, kcr);
    }

    /**
     * The KCertUtil is passed to native code as the callback object, together with the stored
     * context.
     */
    public byte[] getSecretPriKey(KCertUtil kCertUtil, byte[] objDesKey, PrivateKey svrPriKey, byte[] encHMAC) {

        return getSecretPriKey(kCertUtil, context, objDesKey, svrPriKey, encHMAC);
    }

    public byte[] getBioSecretKey(KCertUtil kCertUtil, byte[] objDesKey, byte[] localenckey) {

        return getBioSecretKey(kCertUtil, context, objDesKey, localenckey);
    }

    public String getRequestAttKey(ASMReqResAttestKeyHandler asmReqResAttestKeyHandler, String aaid, byte[] data) {
        return getRequestAttestationData(asmReqResAttestKeyHandler,aaid,data);
    }

    public byte[] getResponseAttKey(ASMReqResAttestKeyHandler asmReqResAttestKeyHandler, ResponseAttestationKey data) {
        return getResponseAttestationData(asmReqResAttestKeyHandler, data);
    }

    /**
     * Only forwards to native code; the context is not passed here.
     */
    public byte[] getDecryptAttestationKey(byte[] iv, byte[]
            key, byte[] salt, String transactionType) {
        return getDecAttestKey(iv, key, salt, transactionType);
    }

}
