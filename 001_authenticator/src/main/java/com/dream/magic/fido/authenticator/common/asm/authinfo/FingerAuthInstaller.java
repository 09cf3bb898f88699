/*
 * Hands this authenticator's fixed AAID, title, description and user verification value to
 * InstallerSupport, which does all key, certificate and database work and reports success as a
 * boolean.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

/** Installs and uninstalls the authenticator 0020#A101 (Fingerprint authenticator, user verification 2). */
public class FingerAuthInstaller {
    public static final String AAID = "0020#A101";

    public static boolean install(Context context) {
        // The title goes only to the ASM registration, while the description also lands in the
        // metadata statement.
        return InstallerSupport.install(context, AAID, "지문 인증", "Fingerprint authenticator", 2);
    }

    public static boolean uninstall(Context context) {
        return InstallerSupport.uninstall(context, AAID);
    }
}
