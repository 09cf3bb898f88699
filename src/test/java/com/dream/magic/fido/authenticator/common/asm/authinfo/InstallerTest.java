/*
 * Sends a GetInfo request through ASMProcessor on a live activity and reads back the
 * authenticators it lists, to check which ones get installed with and without the static auth
 * policy. getInfo captures the result intent through the callback and idles the main looper so
 * that the request completes before the JSON is parsed. The policy is a static field, so tearDown
 * clears it and resets the database singletons for the next test.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.TreeMap;

/** ASMProcessor installs the authenticators before each request; GetInfo lists them. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	/**
	 * A fully set-up activity, so that ASMProcessor can start and post its result.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private Intent result;

	@Before
	public void setUp() {
		AndroidKeyStoreProvider.install();
	}

	@After
	public void tearDown() throws Exception {
		ASMProcessor.mAuthPolicy = null;
		TestAuthenticator.reset();
	}

	/** AAID to user verification of each authenticator that GetInfo lists. */
	private TreeMap<String, Integer> getInfo() {
		ASMProcessor processor = new ASMProcessor(activity);
		// The callback only stores the result intent; request code 7 is simply passed through.
		processor.setASMProcessorCallback(7, (id, code, data) -> result = data);
		processor.startASMProcessor(new Intent().putExtra("message", "{\"requestType\":\"GetInfo\"}"));
		// Runs the posted work so that result is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		JsonObject response = JsonParser.parseString(result.getStringExtra("message")).getAsJsonObject();
		assertEquals(0, response.get("statusCode").getAsInt());
		// A TreeMap sorts by AAID, which gives toString a stable order to compare against.
		TreeMap<String, Integer> listed = new TreeMap<>();
		JsonArray infos = response.getAsJsonObject("responseData").getAsJsonArray("Authenticators");
		for (int i = 0; i < infos.size(); i++) {
			JsonObject info = infos.get(i).getAsJsonObject();
			listed.put(info.get("aaid").getAsString(), info.get("userVerification").getAsInt());
		}
		return listed;
	}

	@Test
	public void withoutAPolicyAllFourAreInstalledAndUninstallRemovesOne() throws Exception {
		// Each AAID maps to its listed userVerification; the values match the policy keys below: 2
		// finger, 4 passcode, 8 voice and 128 pattern.
		assertEquals("{0020#A101=2, 0020#A201=4, 0020#A301=8, 0020#A701=128}", getInfo().toString());
		// The Auth DB row sits under the ASM index, as Auth_Register looks it up.
		AuthDBHelper authDb = AuthDBHelper.getInstance(activity);
		// The ASM DB and the Auth DB must agree on each authenticator's index.
		for (String aaid : getInfo().keySet())
			assertEquals(ASMDBHelper.getInstance(activity).getASMAuthenticator(aaid).getAuthenticatorIndex(),
					authDb.getAuthenticator(aaid.getBytes()).getAuthenticatorIndex());

		// With every policy entry false, the following GetInfo lists the three that are left
		// rather than reinstalling the removed one.
		ASMProcessor.mAuthPolicy = policy(false, false, false, false);
		assertEquals(true, ASMInstallAuth.uninstallAuthenticatorInfo(activity, "0020#A201"));
		// Uninstalling removes both the Auth DB row and the key pair stored under that AAID.
		assertNull(authDb.getAuthenticator("0020#A201".getBytes()));
		assertNull(AndroidKeyStore.getHWAuthKeyPair("0020#A201"));
		assertEquals("{0020#A101=2, 0020#A301=8, 0020#A701=128}", getInfo().toString());
	}

	@Test
	public void aPolicyInstallsItsFirstAuthenticatorOnly() {
		// Passcode (4) and pattern (128) are both enabled, yet only the passcode authenticator is
		// listed.
		ASMProcessor.mAuthPolicy = policy(false, true, true, false);
		assertEquals("{0020#A201=4}", getInfo().toString());
	}

	/**
	 * The keys are userVerification values, the same ones GetInfo reports for each AAID.
	 */
	private static Hashtable<Integer, Boolean> policy(boolean finger, boolean passcode, boolean pattern, boolean voice) {
		Hashtable<Integer, Boolean> policy = new Hashtable<>();
		policy.put(2, finger);
		policy.put(4, passcode);
		policy.put(128, pattern);
		policy.put(8, voice);
		return policy;
	}
}
