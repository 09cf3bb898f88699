/*
 * Delivers fingerprint results to the callback on the main thread. Only message 25 is handled, and
 * it is answered with a failed verification carrying FingerResult.FINGER_CHANGE; other codes are
 * ignored.
 */
package com.dream.magic.lib_fingerauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dream.magic.lib_fingerauth.util.FingerResult;

/**
 * Delivers fingerprint results on the main thread. Message 25: the enrolled fingerprints changed.
 */
public class FingerResultHandler extends Handler {

	private final FingerPrintCallBack callback;

	public FingerResultHandler(Context context, FingerDialogFragment dialog, FingerPrintCallBack callback) {
		// The handler is bound to the main looper whatever thread constructs it.
		super(Looper.getMainLooper());
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 25)
			callback.onResultFingerPrint(false, FingerResult.FINGER_CHANGE);
	}
}
