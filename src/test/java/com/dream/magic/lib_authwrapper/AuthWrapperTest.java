/*
 * Drives AuthWrapper under Robolectric through registration, verification, change, reset and lock
 * flows, judging each by what reaches the shared Auth_callback. Passcode and pattern screens are
 * dialogs that enter fills and confirms. The fingerprint flows set hardware and enrolled fingers
 * on ShadowFingerprintManager and fire scan outcomes through it. Registration made through one
 * AuthWrapper is seen by fresh instances in the same test, so tests build new ones freely.
 */
package com.dream.magic.lib_authwrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthWrapperTest {

	private ActivityController<Activity> controller;
	private Activity activity;
	private final List<String> results = new ArrayList<>();
	private final Auth_callback callback = new Auth_callback() {
		@Override
		public void onResultRegister(boolean result, String code) {
			// Each result becomes one line such as "register true null"; a null code prints as
			// null, and last() reads the newest line.
			results.add("register " + result + " " + code);
		}

		@Override
		public void onResultVerify(boolean result, String code) {
			results.add("verify " + result + " " + code);
		}
	};

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
	}

	private AuthWrapper wrapper(int type) throws Exception {
		AuthWrapper wrapper = new AuthWrapper(activity, callback);
		wrapper.setUserVerificationType(type);
		return wrapper;
	}

	/** Types a passcode, or taps pattern nodes, in the open passcode / pattern screen and presses OK. */
	private void enter(String input) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A passcode screen has an EditText under android.R.id.edit; otherwise each character is
		// the tag of a pattern node, so "1235" clicks the nodes tagged 1, 2, 3 and 5 in that
		// order.
		View field = dialog.findViewById(android.R.id.edit);
		if (field instanceof EditText)
			((EditText) field).setText(input);
		else
			for (char node : input.toCharArray())
				dialog.getWindow().getDecorView().findViewWithTag(String.valueOf(node)).performClick();
		dialog.findViewById(android.R.id.button1).performClick();
	}

	private String last() {
		return results.isEmpty() ? null : results.get(results.size() - 1);
	}

	private void register(int type, String secret) throws Exception {
		AuthWrapper wrapper = wrapper(type);
		// The flow expects 202 before registration and 201 after; the secret is entered twice, and
		// the success callback carries a null code.
		assertEquals(202, wrapper.checkAuthState());
		wrapper.reqRegVerification();
		enter(secret);
		enter(secret);
		assertEquals("register true null", last());
		assertEquals(201, wrapper(type).checkAuthState());
	}

	@Test
	public void passcodeRegisterThenVerify() throws Exception {
		register(103, "2580");
		wrapper(103).reqVerify();
		enter("2580");
		assertEquals("verify true null", last());
	}

	@Test
	public void passcodeChangeAnswersThroughVerifyAndResetDeletes() throws Exception {
		register(103, "2580");
		AuthWrapper wrapper = wrapper(103);
		wrapper.reqAuthChangeValue();
		// The old passcode goes first, then the new one twice; the change reports through
		// onResultVerify.
		enter("2580");
		enter("1470");
		enter("1470");
		assertEquals("verify true null", last());
		wrapper(103).reqVerify();
		enter("1470");
		assertEquals("verify true null", last());
		wrapper(103).reqVerify();
		ShadowDialog.getLatestDialog().cancel();
		// Dialog.cancel delivers its cancel message through the main looper, so the looper must
		// idle before the cancel result arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("verify false AuthResult_UserCancel", last());
		// resetAuth on the older instance still clears the stored registration that the fresh
		// wrapper then reads.
		wrapper.resetAuth();
		assertEquals(202, wrapper(103).checkAuthState());
	}

	@Test
	public void passcodeLockCountOver() throws Exception {
		register(103, "2580");
		AuthWrapper wrapper = wrapper(103);
		Hashtable<String, Integer> options = new Hashtable<>();
		options.put(wrapper.KEY_RETRY_COUNT_TO_LOCK, 2);
		options.put(wrapper.KEY_MAX_LOCK_COUNT, 1);
		wrapper.setAuthOptions(103, options);
		wrapper = wrapper(103);
		wrapper.reqVerify();
		// With a retry count of 2 and a max lock count of 1, the second wrong passcode already
		// ends verification with AuthResult_MaxLockCountOver.
		enter("1111");
		enter("2222");
		assertEquals("verify false AuthResult_MaxLockCountOver", last());
	}

	@Test
	public void patternRegisterThenVerify() throws Exception {
		register(104, "1235");
		wrapper(104).reqVerify();
		enter("1235");
		assertEquals("verify true null", last());
	}

	@Test
	public void patternMismatchAndLock() throws Exception {
		AuthWrapper wrapper = wrapper(104);
		wrapper.reqRegVerification();
		enter("123");
		enter("321");
		// Two different patterns during registration make it fail with AuthResult_RegiFail.
		assertEquals("register false AuthResult_RegiFail", last());
		register(104, "1235");
		// With a max try count of 2, two wrong patterns end in AuthResult_Locking_Wait, a
		// different code from the passcode lock case.
		wrapper.setMaxTryCount(104, 2);
		wrapper = wrapper(104);
		wrapper.reqVerify();
		enter("159");
		enter("357");
		assertEquals("verify false AuthResult_Locking_Wait", last());
	}

	private ShadowFingerprintManager fingerprint(boolean hardware, int fingers) {
		// Sets what the shadowed system FingerprintManager reports: whether hardware exists and
		// how many fingerprints are enrolled.
		ShadowFingerprintManager shadow = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		shadow.setIsHardwareDetected(hardware);
		shadow.setDefaultFingerprints(fingers);
		return shadow;
	}

	@Test
	public void fingerprintVerify() throws Exception {
		ShadowFingerprintManager sensor = fingerprint(true, 1);
		AuthWrapper wrapper = wrapper(101);
		assertEquals(201, wrapper.checkAuthState());
		wrapper.reqVerify();
		// Idling runs the work reqVerify posted, so the shadow holds a pending scan before the
		// test fires an outcome.
		shadowOf(Looper.getMainLooper()).idle();
		sensor.authenticationFails();
		// A failed scan reports nothing, and the later success still completes the same
		// verification.
		assertEquals(0, results.size());
		sensor.authenticationSucceeds();
		assertEquals("verify true null", last());

		wrapper.reqVerify();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) activity.getFragmentManager().findFragmentByTag("myFragment")).getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("verify false AuthResult_UserCancel", last());
	}

	@Test
	public void fingerprintSensorErrors() throws Exception {
		fingerprint(true, 1);
		AuthWrapper wrapper = wrapper(101);
		assertEquals(201, wrapper.checkAuthState());
		int[] errors = {FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, FingerprintManager.FINGERPRINT_ERROR_TIMEOUT,
				FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT};
		for (int error : errors) {
			wrapper.reqVerify();
			shadowOf(Looper.getMainLooper()).idle();
			// The shadow's stored callback is read by reflection, so each error code goes straight
			// to the wrapper's listener.
			FingerprintManager.AuthenticationCallback scan = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
			scan.onAuthenticationError(error, "Locked");
		}
		// Lockout maps to AuthResult_Locking_Wait and timeout maps to AuthResult_TimeOut;
		// permanent lockout comes back as the error text, a slash and its code 9.
		assertEquals("[verify false AuthResult_Locking_Wait, verify false AuthResult_TimeOut, verify false Locked/9]", results.toString());
	}

	@Test
	public void fingerprintRegisterGoesThroughEnrolmentAndAScan() throws Exception {
		ShadowFingerprintManager sensor = fingerprint(true, 0);
		AuthWrapper wrapper = wrapper(101);
		assertEquals(202, wrapper.checkAuthState());
		wrapper.reqRegVerification();
		shadowOf(Looper.getMainLooper()).idle();
		// With no enrolled finger, registration first opens the system enrolment screen.
		assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(activity).getNextStartedActivity().getAction());
		sensor.setDefaultFingerprints(1);
		// Pausing and resuming the activity stands for coming back from that screen. No result is
		// reported until a scan succeeds, and that success carries the code AuthResult_Success
		// rather than null.
		controller.pause().resume();
		assertEquals(0, results.size());
		sensor.authenticationSucceeds();
		assertEquals("register true AuthResult_Success", last());
	}

	@Test
	public void checkAuthStateWithoutSensorAndForUnsupportedType() throws Exception {
		fingerprint(false, 0);
		assertEquals(203, wrapper(101).checkAuthState());
		assertEquals(301, wrapper(102).checkAuthState());
	}
}
