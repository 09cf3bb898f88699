/*
 * Installs and removes local authenticator records by AAID, checks whether a user-verification
 * method can be set up on the device, and hex-encodes bytes. The two per-AAID methods share one
 * dispatch: each AAID string is matched case-insensitively to one installer class, and any other
 * value does nothing and returns false. The bulk removal clears the default shared preferences and
 * then both databases.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.lib_authwrapper.AuthWrapper;
import com.dream.magic.lib_authwrapper.util.AuthUtill;

public class ASMInstallAuth {
    public static boolean installAuthenticatorInfo(Context context, String aaid) {
        boolean state = false;

        if ( aaid.equalsIgnoreCase( "0020#A101") ) {
            state = FingerAuthInstaller.install(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A201") ) {
            state = PasscodeAuthInstaller.install(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A701") ) {
            state = PatternAuthInstaller.install(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A301") ) {
            state = VoiceAuthInstaller.install(context);
        }

        return state;
    }

    public static boolean uninstallAuthenticatorInfo(Context context, String aaid) {
        boolean state = false;

        if ( aaid.equalsIgnoreCase( "0020#A101") ) {
            state = FingerAuthInstaller.uninstall(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A201") ) {
            state = PasscodeAuthInstaller.uninstall(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A701") ) {
            state = PatternAuthInstaller.uninstall(context);
        }
        else if ( aaid.equalsIgnoreCase( "0020#A301") ) {
            state = VoiceAuthInstaller.uninstall(context);
        }

        return state;
    }

    /**
     * Calls three installers in turn and ignores their results; VoiceAuthInstaller is not called
     * here and is reached only through installAuthenticatorInfo.
     */
    public static void installAuthenticatorInfoAll(Context context) {
        FingerAuthInstaller.install(context);
        PasscodeAuthInstaller.install(context);
        PatternAuthInstaller.install(context);
    }

    public static void uninstallAuthenticatorInfoAll(Context context) {
        //shared preferences delete
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit writes synchronously, so the preferences are already gone before the database
        // resets start.
        editor.commit();

        //DB delete
        try {
            AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
            // The auth database is reset first; if it throws, the catch below only logs the
            // message, and the ASM database is left as it was.
            authDBHelper.onResetAuthDB();

            ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);
            asmDBHelper.onResetAsmDB();
        } catch (Exception e) {
            FAuthLog.debug("ASMInstallAuth", e.getMessage());
        }
    }

    public static boolean isAvailableInstallAuth( Context context, int userVerificationType ) {
        boolean state = false;

        try {
            // Probes for the wrapper class so that a build without it lands in the catch and
            // returns false; any other exception is not caught and reaches the caller.
            Class.forName("com.dream.magic.lib_authwrapper.AuthWrapper");

            AuthWrapper authWrapper = new AuthWrapper(context, null);
            authWrapper.setUserVerificationType(userVerificationType);
            int status = authWrapper.checkAuthState();

            // Only these two states count as available: a status of STATE_NEED_REGI_AUTH yields
            // true, and any other status yields false.
            state = status == AuthUtill.STATE_ABLE_USER || status == AuthUtill.STATE_NEED_REGI_AUTH;

        } catch (ClassNotFoundException e) {
            FAuthLog.debug("ASMInstallAuth", "라이브러리 없음");
        }

        return state;
    }

    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));

        return sb.toString();
    }
}
