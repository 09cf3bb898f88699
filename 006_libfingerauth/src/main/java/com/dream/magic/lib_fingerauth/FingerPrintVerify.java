/*
 * Gives FingerManager_Auth's operations other names: each public method forwards to one superclass
 * method and adds nothing. The constructor passes fullScreenType to setFullScreen once the
 * superclass is built.
 */
package com.dream.magic.lib_fingerauth;

import android.content.Context;

import com.dream.magic.lib_fingerauth.m.FingerManager_Auth;

/**
 * The fingerprint authenticator under the names AuthWrapper uses; the work is FingerManager_Auth's.
 */
public class FingerPrintVerify extends FingerManager_Auth {

	public FingerPrintVerify(Context context, FingerPrintCallBack callback, int fullScreenType) {
		super(context, callback);
		setFullScreen(fullScreenType);
	}

	public int checkAuthState() {
		return getFingerState();
	}

	public void reqRegVerification() {
		registerFingerScan();
	}

	public void reqVerify() {
		verifyFinger();
	}

	public void stopFingerVerify() {
		onStopVerifyFinger();
	}
}
