/*
 * Hands the voice authenticator's fixed AAID, title, description and user verification value to
 * InstallerSupport, which performs every step and returns one success flag.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

/** Installs and uninstalls the authenticator 0020#A301 (Voice authenticator, user verification 8). */
public class VoiceAuthInstaller {
    public static final String AAID = "0020#A301";

    public static boolean install(Context context) {
        // The title reaches only the ASM registration; the description also reaches the metadata
        // statement.
        return InstallerSupport.install(context, AAID, "음성 인증", "Voice authenticator", 8);
    }

    public static boolean uninstall(Context context) {
        return InstallerSupport.uninstall(context, AAID);
    }
}
