/*
 * Hands the passcode authenticator's fixed AAID, title, description and user verification value to
 * InstallerSupport, which performs every step and returns a single success flag.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

/** Installs and uninstalls the authenticator 0020#A201 (Passcode authenticator, user verification 4). */
public class PasscodeAuthInstaller {
    public static final String AAID = "0020#A201";

    public static boolean install(Context context) {
        // The title goes only to the ASM registration, while the description also lands in the
        // metadata statement.
        return InstallerSupport.install(context, AAID, "패스코드 인증", "Passcode authenticator", 4);
    }

    public static boolean uninstall(Context context) {
        return InstallerSupport.uninstall(context, AAID);
    }
}
