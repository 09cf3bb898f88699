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
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMRegisterInfo;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.KeyInfo;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Hashtable;

/** Each ASM request goes in as JSON through ASMProcessor and its response JSON is read back. */
@RunWith(RobolectricTestRunner.class)
public class ASMProcessorTest {
	private static final String AAID = "0020#A101";
	private static final String APP_ID = "https://rp.example/facets";

	private Activity activity;
	private Intent result;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host app's signing certificate: the KHAccessToken and caller ID are made from it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature(certificate("CN=App"))};
		// A policy that names no authenticator: the tests install the one they use.
		ASMProcessor.mAuthPolicy = new Hashtable<>();
		for (int uv : new int[] {2, 4, 128, 8})
			ASMProcessor.mAuthPolicy.put(uv, false);
	}

	@After
	public void tearDown() throws Exception {
		ASMProcessor.mAuthPolicy = null;
		// The helpers are singletons; each test gets a fresh application and database files.
		for (Class<?> helper : new Class<?>[] {ASMDBHelper.class, AuthDBHelper.class}) {
			Field instance = helper.getDeclaredField("dbHelper");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	private Intent send(String message, String kMessage) {
		result = null;
		ASMProcessor processor = new ASMProcessor(activity);
		processor.setASMProcessorCallback(7, (id, code, data) -> result = data);
		Intent intent = new Intent().putExtra("message", message);
		if (kMessage != null)
			intent.putExtra(KFIDOType.ReqKMessage, kMessage);
		processor.startASMProcessor(intent);
		idle();
		return result;
	}

	private JsonObject send(String message) {
		return json(send(message, null));
	}

	private static JsonObject json(Intent data) {
		return JsonParser.parseString(data.getStringExtra("message")).getAsJsonObject();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The ASM and authenticator rows of one authenticator at ASM index 0. */
	private void install() throws Exception {
		MetadataStatement statement = MetadataStatement.fromJSON(
				"{\"aaid\":\"" + AAID + "\",\"attestationTypes\":[15880],\"authenticationAlgorithm\":1}");
		assertTrue(AuthenticatorHelper.registerAuthenticator(activity, statement, 2, "Finger", "Fingerprint"));
		AuthDBHelper authDb = AuthDBHelper.getInstance(activity);
		assertTrue(authDb.insertAuthenticatorInfo(statement, null, null, new byte[16], (short) 0, (byte) 10, (short) 2));
		assertTrue(authDb.updateAuthenticatorIndex(AAID.getBytes(), (byte) 0));
	}

	/** A registration as ASMRegisterHandler stores it; signCert may be null. */
	private void register(String keyId, String signCert) {
		ASMRegisterInfo info = new ASMRegisterInfo();
		info.setAAID(AAID);
		info.setAppId(APP_ID);
		info.setCallerId(Base64URLHelper.encodeToString(AuthUtils.getCallerCertHash(activity)));
		info.setPersonaId(Base64URLHelper.encodeToString(AuthUtils.getDefaultUserId()));
		info.setKeyHandle(keyId);
		info.setKeyId(keyId);
		info.setCurrentTimeStamp(System.currentTimeMillis());
		info.setSignCert(signCert);
		assertTrue(ASMDBHelper.getInstance(activity).insertRegisterInfo(info));
	}

	private static byte[] certificate(String dn) throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name(dn);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic());
		builder.addExtension(org.bouncycastle.asn1.x509.Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.2.1.2"))));
		return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
	}

	private static String b64(String s) {
		return Base64URLHelper.encodeToString(s.getBytes());
	}

	@Test
	public void getInfoListsTheInstalledAuthenticators() throws Exception {
		install();
		JsonObject response = send("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}");
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject info = response.getAsJsonObject("responseData").getAsJsonArray("Authenticators")
				.get(0).getAsJsonObject();
		assertEquals(AAID, info.get("aaid").getAsString());
		assertEquals(0, info.get("authenticatorIndex").getAsInt());
		assertEquals("UAFV1TLV", info.get("assertionScheme").getAsString());
	}

	@Test
	public void getInfoLetsTheUserPickASigningCertificate() throws Exception {
		install();
		String cert = Base64URLHelper.encodeToString(certificate("CN=Hong Gildong,O=Test,C=KR"));
		register("a2V5MQ", cert);
		String request = "{\"requestType\":\"GetInfo\",\"exts\":[{\"id\":\"ID_KFIDO_SELECT_SIGNCERT\",\"data\":\""
				+ b64("2") + "\",\"fail_if_unknown\":false}]}";

		// The selection screen gets the registered certificates; its result comes back through
		// the base activity's result contract.
		ASMProcessor processor = new ASMProcessor(activity);
		processor.setASMProcessorCallback(7, (id, code, data) -> result = data);
		processor.startASMProcessor(new Intent().putExtra("message", request));
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectCertActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(cert, started.getStringArrayListExtra("SingCertList").get(0));

		Bundle chosen = new Bundle();
		chosen.putString("SelectedSignCert", cert);
		AuthBaseActivity screen = Robolectric.buildActivity(AuthBaseActivity.class).create().get();
		screen.sendResult(screen, Activity.RESULT_OK, new Intent().putExtra("bundle_uvresult", chosen));
		idle();
		JsonObject response = json(result);
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject ext = response.getAsJsonArray("exts").get(0).getAsJsonObject();
		assertEquals("ID_KFIDO_CERTIFICATE_INFO", ext.get("id").getAsString());
		String certInfo = new String(Base64URLHelper.decode(ext.get("data").getAsString()));
		assertTrue(certInfo, certInfo.contains("Hong Gildong"));
		assertTrue(certInfo, certInfo.contains("1.2.410.200004.5.2.1.2"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// A cancelled selection answers 3.
		Bundle cancelled = new Bundle();
		cancelled.putBoolean("usercancel", true);
		processor.startASMProcessor(new Intent().putExtra("message", request));
		idle();
		screen.sendResult(screen, Activity.RESULT_OK, new Intent().putExtra("bundle_uvresult", cancelled));
		idle();
		assertEquals(3, json(result).get("statusCode").getAsInt());
	}

	@Test
	public void getRegistrationsListsTheCallersKeys() throws Exception {
		install();
		register("a2V5MQ", null);
		JsonObject response = send("{\"requestType\":\"GetRegistrations\",\"authenticatorIndex\":0}");
		assertEquals(0, response.get("statusCode").getAsInt());
		JsonObject reg = response.getAsJsonObject("responseData").getAsJsonArray("appRegs").get(0).getAsJsonObject();
		assertEquals(APP_ID, reg.get("appID").getAsString());
		assertEquals("a2V5MQ", reg.getAsJsonArray("keyIDs").get(0).getAsString());
	}

	@Test
	public void deregisterRemovesTheKeyOnlyWithTheCallersAccessToken() throws Exception {
		install();
		register("a2V5MQ", null);
		AuthDBHelper authDb = AuthDBHelper.getInstance(activity);
		KeyInfo key = new KeyInfo();
		key.setAAID(AAID.getBytes());
		key.setKeyId(Base64URLHelper.decode("a2V5MQ"));
		key.setkHAccessToken(new byte[32]);
		assertTrue(authDb.insertKeyInfo(key));
		String request = "{\"requestType\":\"Deregister\",\"authenticatorIndex\":0,\"args\":{\"appID\":\""
				+ APP_ID + "\",\"keyID\":\"a2V5MQ\"}}";

		// Another caller's token: access denied, nothing removed.
		assertEquals(2, send(request).get("statusCode").getAsInt());
		assertEquals(1, ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID).length);

		authDb.deleteKeyInfo(AAID.getBytes(), key.getKeyId());
		key.setkHAccessToken(AuthUtils.sha256Concat(APP_ID.getBytes(), ASMDBHelper.getInstance(activity).getASMToken(),
				AuthUtils.getDefaultUserId(), AuthUtils.getCallerCertHash(activity)));
		assertTrue(authDb.insertKeyInfo(key));
		assertEquals(0, send(request).get("statusCode").getAsInt());
		assertNull(authDb.getKeyInfo(AAID.getBytes(), key.getKeyId()));
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID));
	}

	@Test
	public void openSettingsAnswers() throws Exception {
		install();
		assertEquals(0, send("{\"requestType\":\"OpenSettings\",\"authenticatorIndex\":0}").get("statusCode").getAsInt());
	}

	@Test
	public void unknownOrBrokenRequestsAnswerOne() {
		assertEquals(1, send("{\"requestType\":\"Unknown\"}").get("statusCode").getAsInt());
		assertEquals(1, send("not json").get("statusCode").getAsInt());
		assertEquals(1, send("{\"requestType\":\"GetRegistrations\",\"authenticatorIndex\":5}").get("statusCode").getAsInt());
	}

	@Test
	public void authenticateShowsTheTransactionText() throws Exception {
		install();
		String request = "{\"requestType\":\"Authenticate\",\"authenticatorIndex\":0,\"args\":{\"appID\":\"" + APP_ID
				+ "\",\"finalChallenge\":\"Y2hhbGxlbmdl\",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\""
				+ b64("Pay 10 EUR") + "\"}]}}";

		// Cancelled on the dialog: 3.
		assertNull(send(request, null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pay 10 EUR", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(3, json(result).get("statusCode").getAsInt());

		// Confirmed, but this caller holds no key for the app: 2.
		send(request, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, json(result).get("statusCode").getAsInt());
	}

	@Test
	public void kfidoCertificateInfoAndFailedRegistrationCleanup() throws Exception {
		install();
		String cert = Base64URLHelper.encodeToString(certificate("CN=Hong Gildong,O=Test,C=KR"));
		String kCert = "{\"deliveryType\":2,\"signCert\":\"" + cert + "\",\"signPri\":\"AA\"}";

		Intent info = send(KFIDOType.Type_GetKContext, kCert);
		assertEquals(0, info.getShortExtra(KFIDOType.ResStatus, (short) -1));
		assertTrue(info.getStringExtra(KFIDOType.ResMessage).contains("Hong Gildong"));
		assertEquals(8000, send(KFIDOType.Type_GetKContext, "{}").getShortExtra(KFIDOType.ResStatus, (short) -1));

		register("a2V5MQ", cert);
		Intent cleanup = send(KFIDOType.Type_ErrorKFIDOReg, kCert);
		assertEquals(0, cleanup.getShortExtra(KFIDOType.ResStatus, (short) -1));
		assertEquals("SUCCESS", cleanup.getStringExtra(KFIDOType.ResMessage));
		assertNull(ASMDBHelper.getInstance(activity).getKeyIds(AAID, APP_ID));
	}

	@Test
	public void deleteAllFidoUserEmptiesBothDatabases() throws Exception {
		install();
		register("a2V5MQ", null);
		new DeleteAllFidoUser().deleteAllUser(activity);
		assertNull(ASMDBHelper.getInstance(activity).getAllAuthenticators());
		assertNull(AuthDBHelper.getInstance(activity).getAllAuthenticators());
		assertFalse(send("{\"requestType\":\"GetInfo\"}").getAsJsonObject("responseData")
				.getAsJsonArray("Authenticators").size() > 0);
	}
}
