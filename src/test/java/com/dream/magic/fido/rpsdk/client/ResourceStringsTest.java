/*
 * Looks up every key in KEYS through ResourceStrings.getResourceString with the Robolectric
 * application context, and fails on the first key whose text comes back empty.
 */
package com.dream.magic.fido.rpsdk.client;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceStringsTest {
	/** Every key the SDK hands to getResourceString; a missing RP_ string throws. */
	private static final String[] KEYS = {"SUCCESS", "AUTH_READY_SUCCESS", "USER_CANCEL", "USER_SELECT_REREG",
			"INVALID_PARAMETER", "CHANNEL_BINDING", "SET_KCERTIFICATE", "INVALID_CERT_PATH", "JSON_PARSER",
			"NOT_MATCH_FIDO_CLIENT", "CANNOT_USE_FIDO", "NOT_EXIST_USER_DATA", "UNACCEPTED_PERMISSION",
			"INVALID_USERNAME", "ERROR_AUTH_REQUEST_NOT_EXIST", "UNTRUSTED_FACET_ID", "NO_SUITABLE_AUTHENTICATOR",
			"UNSUPPORTED_VERSION", "REMOVE_KEYSTORE_IN_SW", "NOT_REGISTER_SIGNCERT", "UNABLE_DEVICE",
			"NOT_REGIST_AUTHENTICATOR", "LOCAL_FAIL_VERIFY", "LOCAL_FAIL_VERIFY_Locking", "ERROR_MAX_LOCK_COUNT_OVER",
			"IGNORE_LOCK_OPTION_SET", "NETOWRK_ERROR_STATE", "NOT_MATCH_FINGER", "NOT_MATCH_PW_CERT",
			"NOT_MATCH_REG_FINGER", "ERROR_ATTESTATION_KEY", "ERROR_FINGER_LOCKOUT_PERMANENT", "BIO_STATE_CHANGED",
			"FORBIDDEN_FIDO", "UNKNOWN"};

	@Test
	public void everyKeyTheSdkUsesHasItsText() {
		// The Robolectric application is enough for a resource lookup, so no activity has to be
		// built.
		Context context = RuntimeEnvironment.getApplication();
		// The key is the assertion message, so a failure names the key with empty text; an
		// exception from a missing string fails the test as well.
		for (String key : KEYS)
			assertFalse(key, ResourceStrings.getResourceString(context, key).isEmpty());
	}
}
