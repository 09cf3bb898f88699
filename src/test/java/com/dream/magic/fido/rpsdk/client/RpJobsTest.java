package com.dream.magic.fido.rpsdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMRegisterInfo;
import com.dream.magic.fido.authenticator.finger.local.UserLocalVerificationActivity;
import com.dream.magic.fido.authenticator.local.kfido.KFIDOCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.TestCertificate;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each public job of the SDK against the RP server stand-in, the test playing the device and the user. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the server stand-in runs on the JDK's TLS in this JVM
public class RpJobsTest {

	private RpUser user;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server and, through close, new database singletons, so
		// registrations never carry over between tests.
		user = new RpUser();
	}

	@After
	public void tearDown() throws Exception {
		user.close();
	}

	private static Hashtable<Object, Object> named(String name) {
		Hashtable<Object, Object> context = new Hashtable<>();
		context.put("userName", name);
		return context;
	}

	private static Hashtable<Object, Object> alice() {
		return named("alice");
	}

	private static void assertOk(RpResults results, int code) {
		// The result description is the failure message, so a wrong code shows the reason the SDK
		// or server gave.
		assertEquals(results.result.getDescription(), 0, results.result.getErrorCode());
		assertEquals(code, results.code);
		assertTrue(results.ok);
	}

	private Registration register() throws Exception {
		return register(alice());
	}

	/**
	 * Fails the test unless the run succeeded, and returns the Registration so tests can read the
	 * user ID and token it ends with.
	 */
	private Registration register(Hashtable<Object, Object> context) throws Exception {
		RpResults results = new RpResults();
		Registration registration = user.registration(results);
		registration.startRegistration(context);
		user.play(results);
		assertOk(results, 177);
		return registration;
	}

	/**
	 * There is no assertion here, because callers check failures such as 1481 as well as
	 * successes. The same RpResults goes to startAuthentication and to play, which waits on it.
	 */
	private RpResults authenticate(Authentication authentication, Hashtable<Object, Object> context) throws Exception {
		RpResults results = new RpResults();
		authentication.startAuthentication(context, results);
		user.play(results);
		return results;
	}

	/**
	 * Uses a fresh Authentication each time; checkTheSameInstanceForAnUnregisteredUser reuses one
	 * instead.
	 */
	private RpResults checkUser() throws Exception {
		RpResults results = new RpResults();
		user.authentication(results).startCheckRegUserID(alice());
		user.play(results);
		return results;
	}

	/**
	 * Variant 0 deregisters one authenticator, 1 calls startDeregistrationAll, and any other value
	 * calls startDeregistrationAllDevice. Only the request URL is passed.
	 */
	private Deregistration deregister(int variant, Hashtable<Object, Object> context, RpResults results) throws Exception {
		Deregistration deregistration = new Deregistration(user.activity, results, user.server.getRequestUrl());
		if (variant == 0)
			deregistration.startDeregistration(context);
		else if (variant == 1)
			deregistration.startDeregistrationAll(context);
		else
			deregistration.startDeregistrationAllDevice(context);
		user.play(results);
		return deregistration;
	}

	@Test
	public void registerGivesTheUsersToken() throws Exception {
		Registration registration = register();
		assertEquals("alice", registration.getUserID());
		assertNotNull(registration.getToken());
	}

	@Test
	public void authenticateAfterRegisteringAndServerStatusPassesThrough() throws Exception {
		// Before any registration the server refuses alice, and its status 1481 reaches the caller
		// as the error code.
		RpResults unknown = authenticate(user.authentication(new RpResults()), alice());
		assertEquals(1481, unknown.result.getErrorCode());
		assertFalse(unknown.ok);

		register();
		Authentication authentication = user.authentication(new RpResults());
		assertOk(authenticate(authentication, alice()), 178);
		assertEquals("alice", authentication.getUserID());
	}

	@Test
	public void authenticateWithTransactionText() throws Exception {
		register();
		Hashtable<Object, Object> context = alice();
		context.put("transactionText", "Pay 10 EUR to Bob");
		assertOk(authenticate(user.authentication(new RpResults()), context), 178);
	}

	@Test
	public void twoStepAuthentication() throws Exception {
		register();
		Authentication authentication = user.authentication(new RpResults());
		// With divided steps the first call stops part way and reports error code 10 under plugin
		// 178. resumeAuthentication on the same instance then finishes the job into a new
		// RpResults.
		authentication.setDivideAuthStep(true);
		RpResults ready = authenticate(authentication, alice());
		assertEquals(10, ready.result.getErrorCode());
		assertEquals(178, ready.code);

		RpResults done = new RpResults();
		authentication.resumeAuthentication(user.activity, done);
		user.play(done);
		assertOk(done, 178);
	}

	@Test
	public void checkWhetherTheUserIsRegistered() throws Exception {
		RpResults unknown = checkUser();
		// An unregistered user reports plugin 193 with status false.
		assertEquals(193, unknown.code);
		assertFalse(unknown.ok);

		register();
		assertOk(checkUser(), 193);
	}

	@Test
	public void checkTheSameInstanceForAnUnregisteredUser() throws Exception {
		register();
		RpResults results = new RpResults();
		Authentication authentication = user.authentication(results);
		authentication.startCheckRegUserID(alice());
		user.play(results);
		assertTrue(authentication.isRegistedUserID());
		// play returns as soon as result is non-null, so it is cleared to make play wait for the
		// second check.
		results.result = null;
		authentication.startCheckRegUserID(named("bob"));
		user.play(results);
		assertFalse(authentication.isRegistedUserID());
	}

	@Test
	public void userNameWithABackslash() throws Exception {
		// The Java literal holds one backslash, and the name must survive registration,
		// authentication and deregistration unchanged.
		Hashtable<Object, Object> context = named("CORP\\alice");
		Registration registration = register(context);
		assertEquals("CORP\\alice", registration.getUserID());
		assertOk(authenticate(user.authentication(new RpResults()), context), 178);
		RpResults results = new RpResults();
		deregister(1, context, results);
		assertOk(results, 179);
	}

	@Test
	public void secondRegistrationLeavesTheFirstItsResult() throws Exception {
		RpResults first = new RpResults();
		RpResults second = new RpResults();
		// Both registrations start before the looper runs. The first completes and the second
		// never reports, so its result stays null.
		user.registration(first).startRegistration(alice());
		user.registration(second).startRegistration(alice());
		user.play(first);
		assertOk(first, 177);
		assertNull(second.result);
	}

	@Test
	public void deregisterOneAllAndAllDevices() throws Exception {
		// Each pass registers alice again because the pass before removed her; afterwards her
		// authentication must fail.
		for (int variant = 0; variant < 3; variant++) {
			register();
			Hashtable<Object, Object> context = alice();
			if (variant == 0)
				context.put("localType", String.valueOf(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType()));
			RpResults results = new RpResults();
			Deregistration deregistration = deregister(variant, context, results);
			assertOk(results, 179);
			assertEquals("alice", deregistration.getUserID());
			RpResults after = authenticate(user.authentication(new RpResults()), alice());
			assertFalse("variant " + variant, after.ok);
		}
	}

	@Test
	public void serverDeviceCount() throws Exception {
		Registration registration = register();
		final FidoResult[] count = new FidoResult[1];
		final CountDownLatch done = new CountDownLatch(1);
		// The callback may come from another thread, so a latch waits up to 30 seconds. The count
		// arrives as the description text, "1" for alice's single registration.
		new MagicFIDOUtil(user.activity).getDeviceCountWithServerURL(user.server.getBaseUrl(), "alice", registration.getToken(), result -> {
			count[0] = result;
			done.countDown();
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(0, count[0].getErrorCode());
		assertEquals("1", count[0].getDescription());
	}

	@Test
	public void serverDeviceCountOfAKoreanUserIdAndAnHttpError() throws Exception {
		// A Korean user ID written as Unicode escapes checks that a non-ASCII name registers and
		// is counted the same way.
		String name = "\uD64D\uAE38\uB3D9";
		Registration registration = register(named(name));
		final FidoResult[] count = new FidoResult[2];
		final CountDownLatch done = new CountDownLatch(2);
		MagicFIDOUtil util = new MagicFIDOUtil(user.activity);
		util.getDeviceCountWithServerURL(user.server.getBaseUrl(), name, registration.getToken(), result -> { count[0] = result; done.countDown(); });
		// Appending none/ to the base URL reaches a path the server does not serve, and the HTTP
		// status comes back in the description, which starts with "SatusCode : 404".
		util.getDeviceCountWithServerURL(user.server.getBaseUrl() + "none/", name, registration.getToken(), result -> { count[1] = result; done.countDown(); });
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(count[0].getDescription(), "1", count[0].getDescription());
		assertTrue(count[1].getDescription(), count[1].getDescription().startsWith("SatusCode : 404"));
	}

	@Test
	public void discoveryThroughStartFidoSdk() throws Exception {
		RpResults results = new RpResults();
		// Registration.mTransCallback is static, and callback(0) records the discovery result
		// under code 0.
		Registration.mTransCallback = results.callback(0);
		Intent intent = new Intent().putExtra("opCode", "Reg").putExtra("intentType", 87).putExtra("contextKey", new Hashtable<Object, Object>());
		new FidoSdkStarter(user.activity).startFidoSdk(intent);
		user.play(results);
		// The discovery ran through the client and came back; no K-FIDO signing certificate is on the device.
		assertTrue(results.ok);
		assertEquals(3001, results.result.getErrorCode());
	}

	@Test
	public void fidoSdkActivityRunsARegistration() throws Exception {
		RpResults results = new RpResults();
		Registration.mTransCallback = results.callback(177);
		// The extras carry the operation, the context and both server URLs. setup runs the
		// activity's creation, and play then handles whatever it starts.
		Intent intent = new Intent(user.activity, FidoSDKActivity.class).putExtra("opCode", "Reg").putExtra("contextKey", alice())
				.putExtra("reqURL", user.server.getRequestUrl()).putExtra("resURL", user.server.getResponseUrl());
		Robolectric.buildActivity(FidoSDKActivity.class, intent).setup();
		user.play(results);
		assertOk(results, 177);
	}

	@Test
	public void kfidoRegistrationStopsAtTheKeypadLicence() throws Exception {
		// Writes the test signing certificate and its encrypted private key into files/NPKI, and
		// the KCertificate points at that directory by path.
		File dir = new File(user.activity.getFilesDir(), "NPKI");
		dir.mkdirs();
		Files.write(new File(dir, "signCert.der").toPath(), TestCertificate.CERT);
		Files.write(new File(dir, "signPri.key").toPath(), TestCertificate.ENCRYPTED_KEY);
		KCertificate certificate = new KCertificate();
		certificate.setDeliveryType(KCertificate.DELIVERY_TYPE_PATH);
		certificate.setCertPath(dir.getPath());
		RpResults results = new RpResults();
		new Registration(user.activity, 1002, results, user.server.getRequestUrl(), user.server.getResponseUrl()).startRegistration(certificate, new Hashtable<>());
		user.play(results);
		// The certificate was read, the server asked and the K-FIDO screen opened; its keypad refuses the licence key.
		assertTrue(user.screens.contains(UserLocalVerificationActivity.class.getName()));
		assertEquals(177, results.code);
		assertFalse(results.ok);
		// The run ends with 999 after the K-FIDO screen, and plugin code 177 still marks it as a
		// registration.
		assertEquals(999, results.result.getErrorCode());
	}

	/** A K-FIDO registration row as the ASM stores it (the K-FIDO registration itself lies behind the keypad licence). */
	private void storeKFidoCertificate() {
		ASMRegisterInfo info = new ASMRegisterInfo();
		info.setAAID("0020#A201");
		info.setAppId(user.server.getAppId());
		info.setCallerId("Y2FsbGVy");
		info.setPersonaId("cGVyc29uYQ");
		info.setCurrentTimeStamp(System.currentTimeMillis());
		info.setKeyHandle("a2V5MQ");
		info.setKeyId("a2V5MQ");
		// The stored sign certificate is the test certificate, Base64URL-encoded;
		// getRegistedCertList later reports its subject and policy.
		info.setSignCert(Base64URLHelper.encodeToString(TestCertificate.CERT));
		// The test stops here if the row was not stored.
		assertTrue(ASMDBHelper.getInstance(user.activity).insertRegisterInfo(info));
	}

	/**
	 * The registered K-FIDO certificates, and K-FIDO authentication without a user name: the user picks the signing certificate, whose holder becomes the user.
	 * The server knows the holder from a plain registration and the device holds the certificate as the ASM stores it;
	 * signing the data itself needs the certificate password through the keypad, which refuses the licence key.
	 */
	@Test
	public void kfidoCertificatesListedAndAuthenticationAsTheirHolder() throws Exception {
		// Registering the holder's DN as a plain user name makes the server know the holder before
		// any K-FIDO authentication.
		String holder = "CN=Hong Gildong,OU=personal4IB,O=yessign,C=KR"; // as the device reads it (RFC 2253)
		register(named(holder));
		storeKFidoCertificate();
		// The list holds only the row stored above, with the holder's subject and the certificate
		// policy OID.
		KFIDOCertInfo[] certificates = user.authentication(new RpResults()).getRegistedCertList();
		assertEquals(1, certificates.length);
		assertEquals(holder, certificates[0].getSubjectDN());
		assertEquals("1.2.410.200005.1.1.1", certificates[0].getPolicy());
		// Cleared so that screens.get(0) below is the first screen the authentication opens.
		user.screens.clear();

		RpResults results = new RpResults();
		ArrayList<byte[]> data = new ArrayList<>();
		data.add("contract".getBytes());
		Authentication kfido = new Authentication(user.activity, 1002, results, user.server.getRequestUrl(), user.server.getResponseUrl());
		// The context has no user name; the data list is what is signed. The user comes from the
		// certificate picked in SelectCertActivity, where play clicks the first item.
		kfido.startAuthentication(new Hashtable<>(), data, results);
		user.play(results);
		assertOk(results, 178);
		assertEquals(SelectCertActivity.class.getName(), user.screens.get(0));
		assertEquals(holder, kfido.getUserID());
	}
}
