/*
 * Hands the pattern authenticator's fixed AAID, title, description and user verification value to
 * InstallerSupport, which performs every step and returns a single success flag.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

/** Installs and uninstalls the authenticator 0020#A701 (Pattern authenticator, user verification 128). */
public class PatternAuthInstaller {
    public static final String AAID = "0020#A701";

    public static boolean install(Context context) {
        // The title goes only to the ASM registration, while the description also lands in the
        // metadata statement.
        return InstallerSupport.install(context, AAID, "패턴 인증", "Pattern authenticator", 128);
    }

    public static boolean uninstall(Context context) {
        return InstallerSupport.uninstall(context, AAID);
    }
}
