/*
 * Drives ASMProcessor end to end under Robolectric: each test puts an ASM request JSON in an
 * Intent, runs the main looper, and reads the response Intent that the callback stored in result.
 * setUp installs the keystore provider, gives the host package a signing certificate and sets the
 * static auth policy; tearDown clears the policy and TestAuthenticator state. Requests that need
 * the user return null from send first, and finish only after the started screen or dialog is
 * completed. That happens through ClientTests.finishVerification or a dialog button followed by
 * idle(). The asserted status codes are 0 for success, 1 for a failed or unknown request, 2 for
 * access denied and 3 for a user cancel.
 */
package com.dream.magic.fido.authenticator.asm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.asm.authinfo.PasscodeAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.FingerAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMRegisterInfo;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.finger.local.UserLocalVerificationActivity;
import com.dream.magic.fido.authenticator.finger.local.UserLocal_Normal_Activity;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.client.ClientTests;
import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Hashtable;

/** Each ASM request goes in as JSON through ASMProcessor and its response JSON is read back. */
@RunWith(RobolectricTestRunner.class)
public class ASMProcessorTest {
	/**
	 * The AAID of the row the fingerprint installer creates; install() looks its index up by this
	 * value, and keys are counted under it.
	 */
	private static final String AAID = "0020#A101";
	/**
	 * The appID used in every request and registration row, so key lookups by AAID and this app ID
	 * find what the tests stored.
	 */
	private static final String APP_ID = "https://rp.example/facets";
	/** A 1x1 PNG, base64url. */
	private static final String PNG =
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg";

	/**
	 * Serves as the context for the processor and database helpers, and its shadow records the
	 * screens the processor starts.
	 */
	private Activity activity;
	/**
	 * Written only by the processor callback in send; a null value after send means the request is
	 * waiting on a screen or dialog.
	 */
	private Intent result;

	@Before
	public void setUp() throws Exception {
		// The device keystore, as the device has it.
		AndroidKeyStoreProvider.install();
		// setup() takes the activity through its lifecycle so the processor can start screens and
		// show dialogs from it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host app's signing certificate: the KHAccessToken and caller ID are made from it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature(ClientTests.certificate("CN=App"))};
		// A policy that names the fingerprint authenticator alone.
		ASMProcessor.mAuthPolicy = new Hashtable<>();
		// Four user verification values are keyed here, and only 2 maps to true; the empty-list
		// test switches 2 off so that none is enabled.
		for (int uv : new int[] {2, 4, 128, 8})
			ASMProcessor.mAuthPolicy.put(uv, uv == 2);
	}

	@After
	public void tearDown() throws Exception {
		// The policy is a static field, so clearing it keeps one test's policy out of later tests
		// and classes.
		ASMProcessor.mAuthPolicy = null;
		// Run after every test, as the other test classes here do too.
		TestAuthenticator.reset();
	}

	/**
	 * A fresh processor is built per call, with request id 7. The callback ignores the id and code
	 * and keeps only the response Intent. The K-FIDO message is attached only when it is non-null.
	 */
	private Intent send(String message, String kMessage) {
		result = null;
		ASMProcessor processor = new ASMProcessor(activity);
		// Each call replaces the previous callback, so result always belongs to the latest
		// request.
		processor.setASMProcessorCallback(7, (id, code, data) -> result = data);
		Intent intent = new Intent().putExtra("message", message);
		if (kMessage != null)
			intent.putExtra(KFIDOType.ReqKMessage, kMessage);
		processor.startASMProcessor(intent);
		// Queued main-looper work runs here; if a screen was started instead of answering, result
		// stays null.
		idle();
		return result;
	}

	/**
	 * Only for requests answered at once, because json() dereferences the Intent and would throw
	 * on a null result.
	 */
	private JsonObject send(String message) {
		return json(send(message, null));
	}

	/**
	 * The ASM response JSON travels in the "message" extra.
	 */
	private static JsonObject json(Intent data) {
		return JsonParser.parseString(data.getStringExtra("message")).getAsJsonObject();
	}

	private static void idle() {
		// Robolectric's paused main looper runs posted tasks only when idled, so every answer that
		// arrives later needs this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fingerprint authenticator, as the installer puts it in both databases; gives its index. */
	private int install() {
		// The installer assigns the index, so it is read back from the ASM database rather than
		// assumed.
		assertTrue(FingerAuthInstaller.install(activity));
		return ASMDBHelper.getInstance(activity).getASMAuthenticator(AAID).getAuthenticatorIndex();
	}

	/** A K-FIDO registration row as ASMRegisterHandler stores it, with its signing certificate. */
	private void registerCertificate(String aaid, String signCert) {
		// The caller ID is built from the activity's current signing-certificate hash and the
		// persona from the default user ID, the same values the processor derives. This makes the
		// row belong to this caller.
		ASMRegisterInfo info = new ASMRegisterInfo();
		info.setAAID(aaid);
		info.setAppId(APP_ID);
		info.setCallerId(Base64URLHelper.encodeToString(AuthUtils.getCallerCertHash(activity)));
		info.setPersonaId(Base64URLHelper.encodeToString(AuthUtils.getDefaultUserId()));
		// Key handle and key ID are fixed placeholders; only the signing certificate matters to
		// the certificate tests that use this row.
		info.setKeyHandle("a2V5MQ");
		info.setKeyId("a2V5MQ");
		info.setCurrentTimeStamp(System.currentTimeMillis());
		info.setSignCert(signCert);
		assertTrue(ASMDBHelper.getInstance(activity).insertRegisterInfo(info));
	}

	private static String b64(String s) {
		return Base64URLHelper.encodeToString(s.getBytes());
	}

	/** The command TLV handed to the verification screen that was just started. */
	private byte[] startedScreen(Class<?> screen, int opType) {
		// Consumes the oldest started activity not yet taken, so consecutive calls check screens
		// in the order they were started.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Registration screens carry opType 0 and signing screens opType 1; the default -1 fails
		// the check if the extra is missing.
		assertEquals(opType, started.getIntExtra("opType", -1));
		// ClientTests.verified builds the screen's verified result from this command TLV.
		return started.getBundleExtra("reqBundle").getByteArray(ASMProcessor.BUN_CMD_TLV);
	}

	@Test
	public void getInfoLetsTheUserPickASigningCertificate() throws Exception {
		install();
		// The DER certificate is base64url-encoded, as the processor stores and lists it.
		String cert = Base64URLHelper.encodeToString(ClientTests.certificate("CN=Hong Gildong,O=Test,C=KR"));
		registerCertificate(AAID, cert);
		// GetInfo carrying the certificate-selection extension with data "2"; compare data "3" in
		// the empty-list test and "*" in the failure test.
		String request = "{\"requestType\":\"GetInfo\",\"exts\":[{\"id\":\"ID_KFIDO_SELECT_SIGNCERT\",\"data\":\""
				+ b64("2") + "\",\"fail_if_unknown\":false}]}";

		// The selection screen gets the registered certificates; its result comes back through
		// the base activity's result contract.
		assertNull(send(request, null));
		// The processor answered nothing yet and started the selection screen instead.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectCertActivity.class.getName(), started.getComponent().getClassName());
		// The extra's first entry must be the row registered above.
		assertEquals(cert, started.getStringArrayListExtra("SingCertList").get(0));

		Bundle chosen = new Bundle();
		chosen.putString("SelectedSignCert", cert);
		// Finishing the screen drives the base activity's result back into the processor, which
		// then fills result.
		AuthBaseActivity screen = ClientTests.finishVerification(chosen);
		JsonObject response = json(result);
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject ext = response.getAsJsonArray("exts").get(0).getAsJsonObject();
		assertEquals("ID_KFIDO_CERTIFICATE_INFO", ext.get("id").getAsString());
		// The extension data is base64url text describing the chosen certificate; the test checks
		// for its subject name and an OID string.
		String certInfo = new String(Base64URLHelper.decode(ext.get("data").getAsString()));
		assertTrue(certInfo, certInfo.contains("Hong Gildong"));
		assertTrue(certInfo, certInfo.contains("1.2.410.200004.5.2.1.2"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// A cancelled selection answers 3.
		Bundle cancelled = new Bundle();
		// The same request is sent again; send resets result before the second round.
		cancelled.putBoolean("usercancel", true);
		send(request, null);
		ClientTests.finishVerification(cancelled);
		assertEquals(3, json(result).get("statusCode").getAsInt());
	}

	@Test
	public void getRegistrationsListsTheCallersKeys() throws Exception {
		int index = install();
		registerKey(index, "hong");
		JsonObject response = send("{\"requestType\":\"GetRegistrations\",\"authenticatorIndex\":" + index + "}");
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject reg = response.getAsJsonObject("responseData").getAsJsonArray("appRegs").get(0).getAsJsonObject();
		assertEquals(APP_ID, reg.get("appID").getAsString());
		// The first key ID reported for the caller must be the first one stored for this AAID and
		// app ID.
		assertEquals(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID)[0], reg.getAsJsonArray("keyIDs").get(0).getAsString());
	}

	/** Registers a key through ASMProcessor; the user is verified and the authenticator answers. */
	private JsonObject registerKey(int index, String user) throws Exception {
		// The attestation type value is passed as it stands. The answer is null because the
		// authenticator first starts the plain verification screen.
		assertNull(send("{\"requestType\":\"Register\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\""
				+ APP_ID + "\",\"username\":\"" + user + "\",\"finalChallenge\":\"Y2hhbGxlbmdl\",\"attestationType\":15879}}", null));
		// The verified result feeds the command TLV back from the opType 0 screen, which completes
		// the registration.
		ClientTests.finishVerification(ClientTests.verified(activity, startedScreen(UserLocal_Normal_Activity.class, 0), false));
		return json(result);
	}

	@Test
	public void registerStoresTheKeyTheAuthenticatorMade() throws Exception {
		int index = install();
		JsonObject response = registerKey(index, "hong");
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject out = response.getAsJsonObject("responseData");
		assertEquals("UAFV1TLV", out.get("assertionScheme").getAsString());
		// The UAFV1TLV assertion must decode to at least one byte.
		assertTrue(Base64URLHelper.decode(out.get("assertion").getAsString()).length > 0);
		assertEquals(1, ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID).length);

		// A K-FIDO certificate request goes to the K-FIDO screen; a user who cancels there: 3,
		// and nothing more is stored.
		String kCert = "{\"deliveryType\":1,\"certPath\":\"/sdcard/NPKI\"}";
		// The same registration with the ID_KFIDO_CERTIFICATE extension, whose data is base64url
		// JSON holding a delivery type and a path.
		send("{\"requestType\":\"Register\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\"" + APP_ID
				+ "\",\"username\":\"hong\",\"finalChallenge\":\"Y2hhbGxlbmdl\",\"attestationType\":15879},"
				+ "\"exts\":[{\"id\":\"ID_KFIDO_CERTIFICATE\",\"data\":\"" + b64(kCert) + "\",\"fail_if_unknown\":false}]}", null);
		// This extension routes the request to UserLocalVerificationActivity instead of the plain
		// screen.
		startedScreen(UserLocalVerificationActivity.class, 0);
		Bundle cancelled = new Bundle();
		cancelled.putBoolean("usercancel", true);
		ClientTests.finishVerification(cancelled);
		assertEquals(3, json(result).get("statusCode").getAsInt());
		// The key count is still 1, so the cancelled K-FIDO registration stored nothing.
		assertEquals(1, ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID).length);
	}

	/** The user is verified on the signing screen, which then has the authenticator sign. */
	private void verifyAndSign() throws Exception {
		// Signing starts the plain screen with opType 1; the verified result is built from its
		// command TLV.
		ClientTests.finishVerification(ClientTests.verified(activity, startedScreen(UserLocal_Normal_Activity.class, 1), true));
	}

	private static String signingKeyId(JsonObject response) throws Exception {
		assertEquals(0, response.get("statusCode").getAsInt());
		byte[] assertion = Base64URLHelper.decode(response.getAsJsonObject("responseData").get("assertion").getAsString());
		// The assertion is decoded to its key ID and re-encoded as base64url, so it compares
		// directly with the key IDs in the ASM database.
		return Base64URLHelper.encodeToString(new AuthAssertionDecoder().decode(assertion).getKeyId());
	}

	@Test
	public void authenticateSignsWithTheRegisteredKey() throws Exception {
		int index = install();
		registerKey(index, "hong");
		// null, because Authenticate waits on user verification first.
		assertNull(send(authenticate(index), null));
		// The authenticator asks for the user first.
		verifyAndSign();
		assertEquals(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID)[0], signingKeyId(json(result)));
	}

	@Test
	public void authenticateSignsWithTheAccountTheUserPicks() throws Exception {
		int index = install();
		registerKey(index, "hong");
		registerKey(index, "kim");
		// Index 1 is taken as kim's key, so this relies on getKeyIds returning keys in
		// registration order.
		String kimKey = ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID)[1];
		assertNull(send(authenticate(index), null));
		verifyAndSign();
		// With two accounts for the app, a list of usernames appears after the first verification;
		// item 1 is kim.
		AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("kim", names.getListView().getAdapter().getItem(1).toString());
		shadowOf(names).clickOnItem(1);
		// Confirming the choice starts a second verification screen, which then signs with the
		// chosen key.
		names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		verifyAndSign();
		assertEquals(kimKey, signingKeyId(json(result)));
	}

	@Test
	public void deregisterRemovesTheKeyOnlyForTheAppThatMadeIt() throws Exception {
		int index = install();
		registerKey(index, "hong");
		String keyId = ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID)[0];
		String request = "{\"requestType\":\"Deregister\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\""
				+ APP_ID + "\",\"keyID\":\"" + keyId + "\"}}";

		// Another app (another signing certificate) makes another KHAccessToken: access denied.
		Signature[] own = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature(ClientTests.certificate("CN=Other"))};
		// A different certificate gives a different KHAccessToken, so the answer is 2 and the key
		// remains.
		assertEquals(2, send(request).get("statusCode").getAsInt());
		assertEquals(1, ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID).length);

		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = own;
		assertEquals(0, send(request).get("statusCode").getAsInt());
		// getKeyIds returns null once no key is left, and the authenticator database no longer
		// holds the key ID either.
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID));
		assertFalse(AuthDBHelper.getInstance(activity).isKeyIdAlreadlyExist(AAID.getBytes(), Base64URLHelper.decode(keyId)));
	}

	@Test
	public void deregisterOfAKeyTheAuthenticatorNoLongerHoldsRemovesItsRegistration() throws Exception {
		int index = install();
		registerKey(index, "hong");
		String keyId = ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID)[0];
		// The key is removed from the authenticator database only, leaving the ASM row behind.
		assertTrue(AuthDBHelper.getInstance(activity).deleteKeyInfo(AAID.getBytes(), Base64URLHelper.decode(keyId)));
		assertEquals(0, send("{\"requestType\":\"Deregister\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\""
				+ APP_ID + "\",\"keyID\":\"" + keyId + "\"}}").get("statusCode").getAsInt());
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID));
	}

	@Test
	public void openSettingsAnswers() throws Exception {
		// The authenticator has no settings to open and answers 6 (not supported), which the ASM passes on as 1.
		assertEquals(1, send("{\"requestType\":\"OpenSettings\",\"authenticatorIndex\":0}").get("statusCode").getAsInt());
	}

	@Test
	public void unknownOrBrokenRequestsAnswerOne() {
		// An unknown type, text that is not JSON, an index with no authenticator, and extension
		// data that is not base64url all answer 1.
		assertEquals(1, send("{\"requestType\":\"Unknown\"}").get("statusCode").getAsInt());
		assertEquals(1, send("not json").get("statusCode").getAsInt());
		assertEquals(1, send("{\"requestType\":\"GetRegistrations\",\"authenticatorIndex\":5}").get("statusCode").getAsInt());
		assertEquals(1, send("{\"requestType\":\"GetInfo\",\"exts\":[{\"id\":\"ID_KFIDO_SELECT_SIGNCERT\",\"data\":\"*\",\"fail_if_unknown\":false}]}")
				.get("statusCode").getAsInt());
	}

	@Test
	public void getInfoForCertificatesWithNoAuthenticatorAnswersAnEmptyList() {
		// With 2 set to false, no policy entry remains enabled.
		ASMProcessor.mAuthPolicy.put(2, false);
		JsonObject response = send("{\"requestType\":\"GetInfo\",\"exts\":[{\"id\":\"ID_KFIDO_SELECT_SIGNCERT\",\"data\":\""
				+ b64("3") + "\",\"fail_if_unknown\":false}]}");
		assertEquals(0, response.get("statusCode").getAsInt());
		// Status 0 with an empty Authenticators array, not an error.
		assertEquals(0, response.getAsJsonObject("responseData").getAsJsonArray("Authenticators").size());
	}

	/**
	 * A plain Authenticate request without a transaction.
	 */
	private static String authenticate(int index) {
		return "{\"requestType\":\"Authenticate\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\"" + APP_ID
				+ "\",\"finalChallenge\":\"Y2hhbGxlbmdl\"}}";
	}

	/**
	 * content must already be base64url; the processor shows it decoded according to contentType.
	 */
	private static String authenticate(int index, String contentType, String content) {
		return "{\"requestType\":\"Authenticate\",\"authenticatorIndex\":" + index + ",\"args\":{\"appID\":\"" + APP_ID
				+ "\",\"finalChallenge\":\"Y2hhbGxlbmdl\",\"transaction\":[{\"contentType\":\"" + contentType
				+ "\",\"content\":\"" + content + "\"}]}}";
	}

	@Test
	public void authenticateShowsTheTransactionForConfirmation() throws Exception {
		int index = install();

		// Text, cancelled on the dialog: 3.
		assertNull(send(authenticate(index, "text/plain", b64("Pay 10 EUR")), null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog message is the decoded transaction text.
		assertEquals("Pay 10 EUR", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, json(result).get("statusCode").getAsInt());

		// An image, confirmed, but this caller holds no key for the app: 2.
		assertNull(send(authenticate(index, "image/png", PNG), null));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The PNG goes into the dialog's pngView; an intrinsic width of 1 shows it was decoded as
		// an image.
		ImageView image = dialog.findViewById(AuthenticatorHelper.getIdResourceId(activity, "pngView"));
		assertEquals(1, image.getDrawable().getIntrinsicWidth());
		// This test registered no key, so confirming leads to 2 rather than a signature.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, json(result).get("statusCode").getAsInt());
	}

	@Test
	public void kfidoCertificateInfoAndFailedRegistrationCleanup() throws Exception {
		install();
		String cert = Base64URLHelper.encodeToString(ClientTests.certificate("CN=Hong Gildong,O=Test,C=KR"));
		String kCert = "{\"deliveryType\":2,\"signCert\":\"" + cert + "\",\"signPri\":\"AA\"}";

		// GetKContext reads the signing certificate from the K message (deliveryType 2). It
		// answers through the ResStatus and ResMessage extras rather than JSON.
		Intent info = send(KFIDOType.Type_GetKContext, kCert);
		assertEquals(0, info.getShortExtra(KFIDOType.ResStatus, (short) -1));
		assertTrue(info.getStringExtra(KFIDOType.ResMessage).contains("Hong Gildong"));
		// A K message without certificate fields gets status 8000.
		assertEquals(8000, send(KFIDOType.Type_GetKContext, "{}").getShortExtra(KFIDOType.ResStatus, (short) -1));

		// Registered under the passcode authenticator, which GetInfo lists after the fingerprint one.
		assertTrue(PasscodeAuthInstaller.install(activity));
		registerCertificate("0020#A201", cert);
		// ErrorKFIDOReg finds the registration holding the certificate from the K message and
		// deletes it, answering "SUCCESS".
		Intent cleanup = send(KFIDOType.Type_ErrorKFIDOReg, kCert);
		assertEquals(0, cleanup.getShortExtra(KFIDOType.ResStatus, (short) -1));
		assertEquals("SUCCESS", cleanup.getStringExtra(KFIDOType.ResMessage));
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds("0020#A201", APP_ID));
	}

	@Test
	public void deleteAllFidoUserEmptiesBothDatabases() throws Exception {
		registerKey(install(), "hong");
		// Both databases answer null for authenticators and keys once everything is deleted.
		new DeleteAllFidoUser().deleteAllUser(activity);
		assertNull(ASMDBHelper.getInstance(activity).getAllAuthenticators());
		assertNull(AuthDBHelper.getInstance(activity).getAllAuthenticators());
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID));
	}
}
