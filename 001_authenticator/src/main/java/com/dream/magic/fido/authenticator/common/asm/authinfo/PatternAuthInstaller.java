package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

/** Installs and uninstalls the authenticator 0020#A701 (Pattern authenticator, user verification 128). */
public class PatternAuthInstaller {
    public static final String AAID = "0020#A701";

    public static boolean installAuthenticator(Context context) {
        return InstallerSupport.install(context, AAID, "패턴 인증", "Pattern authenticator", 128);
    }

    public static boolean uninstallAuthenticator(Context context) {
        return InstallerSupport.uninstall(context, AAID);
    }
}
