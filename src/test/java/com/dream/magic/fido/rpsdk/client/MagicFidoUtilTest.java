/*
 * Checks MagicFIDOUtil against Robolectric's device: which local authenticator types are available
 * with and without fingerprint hardware, changing and then resetting the passcode through its
 * dialogs, and which authenticator an install policy turns on. Results arrive through RpResults,
 * whose code, ok and await values the tests compare. typePasscode answers whichever dialog is
 * showing when it is called, so calls must follow the order in which the dialogs appear.
 */
package com.dream.magic.fido.rpsdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** MagicFIDOUtil: local authenticator state, change and reset, and the install policy. */
@RunWith(RobolectricTestRunner.class)
public class MagicFidoUtilTest {

	private Activity activity;
	private MagicFIDOUtil util;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new util per test, over a freshly built activity.
		util = new MagicFIDOUtil(activity);
	}

	static void typePasscode(String code) {
		// Fills the edit field of the latest dialog and presses its positive button, then idles so
		// the dialog's handler has run before the next dialog or result is read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(code);
		dialog.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void availableTypesPreferTheFingerprint() {
		// Without fingerprint hardware, the pattern and passcode bits are combined; fingerprint
		// reports 3005, and an unset passcode reports 3007.
		assertEquals(LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType() | LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType(), util.getAvailableTypes());
		assertEquals(3005, util.getLocalVerifyState(LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE).getErrorCode());
		assertEquals(3007, util.getLocalVerifyState(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE).getErrorCode());

		ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		// Hardware plus one enrolled fingerprint makes fingerprint the only type reported, even
		// though pattern and passcode are still present.
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		assertEquals(LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType(), util.getAvailableTypes());
	}

	@Test
	public void changeThenResetThePasscode() throws Exception {
		RpResults changed = new RpResults();
		util.changeUserVerification(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE, changed);
		// Two dialogs in turn take the same six digits.
		typePasscode("135790");
		typePasscode("135790");
		assertEquals(0, changed.await().getErrorCode());
		// The change reports 209 in RpResults; the reset below reports 210.
		assertEquals(209, changed.code);
		assertTrue(changed.ok);
		// With a passcode set, its state turns from 3007 to 3006.
		assertEquals(3006, util.getLocalVerifyState(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE).getErrorCode());

		RpResults reset = new RpResults();
		util.resetUserVerification(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE, reset);
		assertEquals(210, reset.code);
		assertTrue(reset.ok);
		// The reset returns the state to 3007.
		assertEquals(3007, util.getLocalVerifyState(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE).getErrorCode());

		RpResults fingerprint = new RpResults();
		util.changeUserVerification(LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE, fingerprint);
		// This test has no fingerprint hardware, so the change fails with 1001.
		assertEquals(1001, fingerprint.await().getErrorCode());
	}

	@Test
	public void installPolicyTakesTheFirstAvailableAuthenticator() {
		// The policies come in the order fingerprint, passcode, pattern; with no fingerprint
		// hardware, passcode is the first available, so only it is set TRUE.
		new Registration(activity, new RpResults(), "https://localhost/r", "https://localhost/s")
				.setInstallAuthenticatorByPolicy(AuthInstallPolicy.LocalPolicy_FINGERPRINT, AuthInstallPolicy.LocalPolicy_PASSCODE, AuthInstallPolicy.LocalPolicy_PATTERN);
		assertEquals(Boolean.FALSE, ASMProcessor.mAuthPolicy.get(AuthInstallPolicy.LocalPolicy_FINGERPRINT));
		assertEquals(Boolean.TRUE, ASMProcessor.mAuthPolicy.get(AuthInstallPolicy.LocalPolicy_PASSCODE));
		assertEquals(Boolean.FALSE, ASMProcessor.mAuthPolicy.get(AuthInstallPolicy.LocalPolicy_PATTERN));
		// mAuthPolicy is static; setting it back to null keeps this test's choice out of later
		// tests.
		ASMProcessor.mAuthPolicy = null;
	}
}
