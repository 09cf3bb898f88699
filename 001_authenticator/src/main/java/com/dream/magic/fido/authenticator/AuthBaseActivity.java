package com.dream.magic.fido.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.callback.ActivityResultCallback;

/**
 * Base of the verification and certificate-selection screens. ASMProcessor runs inside the host's
 * Activity and cannot use startActivityForResult, so it sets a static finish callback before it
 * starts a screen (reqId 0 register, 1 sign, 2 certificate selection). A screen hands its result
 * back here, which passes it to that callback and to setResult.
 */
public class AuthBaseActivity extends Activity {
	private static int finishReqId;
	private static ActivityResultCallback finishCallback;

	// The screens reach the result calls under these names.
	protected final AuthBaseActivity resultHelper = this, resultSender = this;
	protected final Activity hostActivity = this, resultContext = this;
	protected final int requestCode = finishReqId;

	public static void setFinishCallback(int reqId, ActivityResultCallback callback) {
		finishReqId = reqId;
		finishCallback = callback;
	}

	public final void setResult(int reqId, int resultCode, Intent data) {
		setResult(resultCode, data);
		if (finishCallback != null)
			finishCallback.onActivityResult(reqId, resultCode, data);
	}

	public final void deliverResult(Activity host, int resultCode, Intent data) {
		((AuthBaseActivity) host).setResult(requestCode, resultCode, data);
	}

	public final void sendResult(Context host, int resultCode, Intent data) {
		deliverResult((Activity) host, resultCode, data);
	}
}
