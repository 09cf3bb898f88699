package com.dream.magic.fido.rpsdk.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.util.FidoCallback;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;

import java.util.ArrayList;

/** Test helper: records onFIDOResult calls and waits for them on the main looper. */
final class RpResults implements FIDOCallbackResult {
	volatile int code;
	volatile boolean ok;
	volatile FidoResult result;

	@Override
	public void onFIDOResult(int plugin, boolean status, FidoResult fidoResult) {
		code = plugin;
		ok = status;
		result = fidoResult;
	}

	/** Runs the main looper until a result came (network replies arrive from a worker thread). */
	FidoResult await() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result;
	}

	/** A FidoCallback that hands the final result here, as the public classes do. */
	FidoCallback callback(final int code) {
		return new FidoCallback() {
			public void onTokens(Token[] tokens) {}
			public void onByteList(ArrayList<byte[]> argument) {}
			public void onCertificates(KCertificateInfo[] certificate) {}
			public void onBytes(byte[] bytes) {}
			public void onMessage(String message) {}
			public void onComplete(boolean ok, FidoResult response) { onFIDOResult(code, ok, response); }
		};
	}
}
