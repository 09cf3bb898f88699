package com.dream.magic.lib_fingerauth;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dream.magic.lib_fingerauth.m.FingerManager_Auth;
import com.dream.magic.lib_fingerauth.util.FingerResult;

/**
 * Runs one fingerprint scan through FingerprintManager and reports it once to the callback.
 * Register mode first sends the user to the system enrolment when no fingerprint is enrolled, and
 * succeeds only after a successful scan. Failures carry the FingerResult strings, or
 * "message/errorCode" for other sensor errors (code 9 is a permanent lockout).
 */
public class FingerDialogFragment extends DialogFragment {

	public static final int MODE_REGISTER = 0;
	public static final int MODE_VERIFY = 1;

	private int mode = MODE_VERIFY;
	private FingerPrintCallBack callback = null;
	private boolean stateCheck = false;

	private CancellationSignal cancelSignal = null;
	private boolean enrolling = false;
	// Set once a result is sent or the scan is stopped; later sensor events are dropped.
	private boolean done = false;
	private TextView status = null;

	public void initialize(int mode, FingerPrintCallBack callback, boolean fullScreen) {
		this.mode = mode;
		this.callback = callback;
	}

	public void setStateCheck(boolean stateCheck) {
		this.stateCheck = stateCheck;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout box = new LinearLayout(getActivity());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(48, 48, 48, 48);
		status = new TextView(getActivity());
		status.setId(android.R.id.message);
		status.setText(mode == MODE_REGISTER ? "Enrol a fingerprint, then touch the sensor" : "Touch the fingerprint sensor");
		box.addView(status);
		Button cancel = new Button(getActivity());
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().cancel();
			}
		});
		box.addView(cancel);
		return box;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-created by the system without a callback: nobody to answer.
		if (callback == null) {
			dismissAllowingStateLoss();
			return;
		}
		if (done || cancelSignal != null)
			return;
		FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
		if (mode == MODE_REGISTER && !manager.hasEnrolledFingerprints()) {
			if (enrolling) {
				finish(false, FingerResult.FAIL);
			} else {
				enrolling = true;
				startActivity(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
						? Settings.ACTION_FINGERPRINT_ENROLL : Settings.ACTION_SECURITY_SETTINGS));
			}
			return;
		}
		// The change-check key needs a fingerprint for each use, so its cipher goes with the scan.
		FingerprintManager.CryptoObject crypto = stateCheck && FingerManager_Auth.sFingerAliasCipher != null
				? new FingerprintManager.CryptoObject(FingerManager_Auth.sFingerAliasCipher) : null;
		cancelSignal = new CancellationSignal();
		manager.authenticate(crypto, cancelSignal, 0, new ScanCallback(), null);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		finish(false, FingerResult.USER_CANCEL);
	}

	/** Ends the scan without a result. */
	public void stopScan() {
		done = true;
		if (cancelSignal != null)
			cancelSignal.cancel();
		dismissAllowingStateLoss();
	}

	private void finish(boolean result, String error) {
		if (done)
			return;
		done = true;
		if (cancelSignal != null)
			cancelSignal.cancel();
		dismissAllowingStateLoss();
		if (mode == MODE_REGISTER)
			callback.onResultRegisterScan(result);
		else
			callback.onResultFingerPrint(result, error);
	}

	private class ScanCallback extends FingerprintManager.AuthenticationCallback {

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			if (mode == MODE_VERIFY && stateCheck && FingerManager_Auth.checkChangeFingerStateOreo())
				finish(false, FingerResult.FINGER_CHANGE);
			else
				finish(true, null);
		}

		@Override
		public void onAuthenticationFailed() {
			status.setText("Not recognised. Try again");
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			status.setText(helpString);
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT)
				finish(false, FingerResult.Verify_TimeOut);
			else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
				finish(false, FingerResult.RETRY_FAIL_WAIT);
			else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
				finish(false, FingerResult.USER_CANCEL);
			else
				finish(false, errString + "/" + errorCode);
		}
	}
}
