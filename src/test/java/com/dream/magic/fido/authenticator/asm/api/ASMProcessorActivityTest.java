/*
 * Checks that ASMProcessorActivity answers a GetInfo request given in its "message" extra with a
 * RESULT_OK result. The result's message must list exactly the one authenticator that the test
 * installs. The static policy and TestAuthenticator are shared across tests, so tearDown resets
 * both.
 */
package com.dream.magic.fido.authenticator.asm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Hashtable;

/** The Activity form of the ASM: one request in by intent, the ASM response out as its result. */
@RunWith(RobolectricTestRunner.class)
public class ASMProcessorActivityTest {

	@After
	public void tearDown() throws Exception {
		ASMProcessor.mAuthPolicy = null;
		TestAuthenticator.reset();
	}

	@Test
	public void getInfoReturnsTheAuthenticatorListAsResult() throws Exception {
		// A policy that names no authenticator, so the activity installs none; one is installed here.
		ASMProcessor.mAuthPolicy = new Hashtable<>();
		// Each of these four keys maps to false.
		for (int uv : new int[] {2, 4, 128, 8})
			ASMProcessor.mAuthPolicy.put(uv, false);
		Context context = RuntimeEnvironment.getApplication();
		MetadataStatement statement = MetadataStatement.fromJSON(
				"{\"aaid\":\"0020#A201\",\"attestationTypes\":[15880]}");
		// The assertion stops the test here if registration fails, before the activity runs.
		assertTrue(AuthenticatorHelper.registerAuthenticator(context, statement, 4, "Passcode", "Passcode"));

		Intent request = new Intent().putExtra("message",
				"{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}");
		ASMProcessorActivity activity = Robolectric.buildActivity(ASMProcessorActivity.class, request)
				.setup().get();
		// Runs work the activity has posted, so it can build its response and finish.
		shadowOf(Looper.getMainLooper()).idle();

		// Finishing shows that the request was handled without further input.
		assertTrue(activity.isFinishing());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		JsonObject response = JsonParser.parseString(shadow.getResultIntent().getStringExtra("message"))
				.getAsJsonObject();
		// In the ASM response, statusCode 0 means the request succeeded.
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonArray list = response.getAsJsonObject("responseData").getAsJsonArray("Authenticators");
		// A single entry, matched by aaid, shows that no other authenticator was present.
		assertEquals(1, list.size());
		assertEquals("0020#A201", list.get(0).getAsJsonObject().get("aaid").getAsString());
	}
}
