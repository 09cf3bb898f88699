package com.dream.magic.lib_fingerauth;

/**
 * Results of the fingerprint authenticator. A failed verification carries one of the
 * FingerResult strings, or "message/errorCode" for other sensor errors.
 */
public interface FingerPrintCallBack {

	void onResultRegisterScan(boolean result);

	void onResultFingerPrint(boolean result, String error);
}
