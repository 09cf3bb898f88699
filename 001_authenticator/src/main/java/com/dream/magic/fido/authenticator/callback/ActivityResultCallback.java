package com.dream.magic.fido.authenticator.callback;

import android.content.Intent;

/**
 * Receives the result of a verification or certificate-selection screen started by ASMProcessor.
 */
public interface ActivityResultCallback {
	void onActivityResult(int reqId, int resultCode, Intent data);
}
