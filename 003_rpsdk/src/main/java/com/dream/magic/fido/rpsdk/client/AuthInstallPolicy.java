/*
 * Picks which local authenticator to enable, going through the policy codes a caller passes in
 * their given order. One shared instance is handed out by getInstance, which also replaces its
 * Context. installPolicies first rebuilds the static ASMProcessor.mAuthPolicy table with every
 * policy set to false. It then calls tryInstall for each code until one is accepted. tryInstall
 * asks CommonFunc.checkLocalAuth whether that local method is usable and, if so, marks it true in
 * the table and records it in installedPolicy.
 */
package com.dream.magic.fido.rpsdk.client;

import android.content.Context;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;

import java.util.Hashtable;

public class AuthInstallPolicy {

    private final String logTag = this.getClass().getName();
    private Context context = null;
    /**
     * Holds the policy constant most recently accepted by tryInstall; it stays 512 until one is
     * accepted.
     */
    private int installedPolicy = 512;

    public static final int LocalPolicy_FINGERPRINT = 0x02;
    public static final int LocalPolicy_PASSCODE = 0x04;
    public static final int LocalPolicy_PATTERN = 0x80;

    public static final int LocalPolicy_VOICE = 0x08;

    private static AuthInstallPolicy instance = null;

    /**
     * The instance is created lazily and shared, but its context is overwritten on each call, so
     * tryInstall always checks against the Context of the latest caller.
     */
    protected static AuthInstallPolicy getInstance(Context context) {
        if (instance == null)
            instance = new AuthInstallPolicy();

        instance.context = context;
        return instance;
    }

    protected final void installPolicies(int... integers) {
        // When the ASM activity class cannot be loaded, the method returns before touching
        // mAuthPolicy, so any table from an earlier call stays as it was.
        try {
            Class.forName("com.dream.magic.fido.authenticator.asm.api.ASMProcessorActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // An empty argument list also returns before the reset, leaving the previous table in
        // place.
        if (integers.length <= 0)
            return;

        boolean installed = false;

        // The table is rebuilt from scratch so that results from an earlier call do not carry
        // over; at most one entry is set to true afterwards.
        ASMProcessor.mAuthPolicy = new Hashtable<Integer, Boolean>();
        ASMProcessor.mAuthPolicy.put(LocalPolicy_FINGERPRINT, false);
        ASMProcessor.mAuthPolicy.put(LocalPolicy_PASSCODE, false);
        ASMProcessor.mAuthPolicy.put(LocalPolicy_PATTERN, false);
        ASMProcessor.mAuthPolicy.put(LocalPolicy_VOICE, false);

        // install the first available authenticator in the given order
        for (int i = 0; i < integers.length; i++) {
            installed = false;

            // A code matching none of the four constants leaves installed false, so the loop moves
            // on. For example, (LocalPolicy_PASSCODE, LocalPolicy_FINGERPRINT) tries passcode
            // (event 103) first, and if it is accepted, fingerprint is never checked and stays
            // false.
            if (integers[i] == LocalPolicy_FINGERPRINT) {
                FidoLogger.log(logTag, "=====Install FingerPrint=====");
                installed = tryInstall(ASMProcessor.mAuthPolicy, 101);
            } else if (integers[i] == LocalPolicy_PASSCODE) {
                FidoLogger.log(logTag, "=====Install Passcode=====");
                installed = tryInstall(ASMProcessor.mAuthPolicy, 103);
            } else if (integers[i] == LocalPolicy_PATTERN) {
                FidoLogger.log(logTag, "=====Install Pattern=====");
                installed = tryInstall(ASMProcessor.mAuthPolicy, 104);
            } else if (integers[i] == LocalPolicy_VOICE) {
                FidoLogger.log(logTag, "=====Install Voice=====");
                installed = tryInstall(ASMProcessor.mAuthPolicy, 102);
            }

            if (installed)
                break;
        }
    }

    /**
     * Maps an internal event code (101 fingerprint, 102 voice, 103 passcode, 104 pattern) to a
     * local type, checks that type, and on success updates both the given table and
     * installedPolicy.
     */
    private boolean tryInstall(Hashtable<Integer, Boolean> result, int localEvent) {
        boolean installed = false;
        // Any event other than 101, 103 or 104 is checked as the voice type.
        int auth = CommonFunc.checkLocalAuth(context, localEvent == 101 ? MAGIC_FIDO_TYPE.LOCAL_FINGERPRINT_TYPE : localEvent == 103 ? MAGIC_FIDO_TYPE.LOCAL_PASSCODE_TYPE : localEvent == 104 ? MAGIC_FIDO_TYPE.LOCAL_PATTERN_TYPE : MAGIC_FIDO_TYPE.LOCAL_VOICE_TYPE);
        // Only "not registered yet" and "registered" count as usable; every other result leaves
        // the table and installedPolicy unchanged.
        if (auth == FidoResult.LOCAL_VERIFY_NOT_REGIST || auth == FidoResult.LOCAL_VERIFY_REGISTED)
            installed = true;

        if (installed == true) {
            if (localEvent == 101) {
                result.put(LocalPolicy_FINGERPRINT, true);
                installedPolicy = LocalPolicy_FINGERPRINT;
            } else if (localEvent == 103) {
                result.put(LocalPolicy_PASSCODE, true);
                installedPolicy = LocalPolicy_PASSCODE;
            } else if (localEvent == 104) {
                result.put(LocalPolicy_PATTERN, true);
                installedPolicy = LocalPolicy_PATTERN;
            } else if (localEvent == 102) {
                result.put(LocalPolicy_VOICE, true);
                installedPolicy = LocalPolicy_VOICE;
            } else {
                installed = false;
            }
        }

        return installed;
    }

}
