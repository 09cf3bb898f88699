/*
 * Drives Registration, ServerTrustManager, DeregistrationHandler and CommonFunc into their error
 * branches and checks the error codes they report. Registration runs go through register, which
 * waits on an RpResults and requires a failed result with plugin code 177 before the test reads
 * the error code. Each test gets a new activity and a zeroed FidoSdkStarter.requestCounter, and
 * fifthNetworkFailureIs9000 depends on that reset. The certificate test turns the global SSL flag
 * off and restores it afterwards.
 */
package com.dream.magic.fido.rpsdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dream.magic.fido.client.ClientTests;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.DeregistrationHandler;
import com.dream.magic.fido.rpsdk.https.ServerTrustManager;
import com.dream.magic.fido.uaf.application.Token;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/** The checks the SDK makes before and around the RP server calls; no server needed. */
@RunWith(RobolectricTestRunner.class)
public class RpErrorPathsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The counter is static and survives between tests, so without this reset earlier requests
		// would shift where the 9000 falls.
		FidoSdkStarter.requestCounter = 0;
	}

	/**
	 * Without this grant a registration ends with 1010, as missingPhoneStatePermissionIs1010
	 * shows, so tests aimed at other checks call it first.
	 */
	private void grantPhoneState() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private static Hashtable<Object, Object> user(String name) {
		Hashtable<Object, Object> context = new Hashtable<>();
		context.put("userName", name);
		return context;
	}

	/**
	 * The same URL serves as request and response URL because no call here is meant to succeed.
	 * await pumps the main looper for up to a minute and returns null if nothing arrives.
	 */
	private FidoResult register(Hashtable<Object, Object> context, String url) throws Exception {
		RpResults results = new RpResults();
		new Registration(activity, results, url, url).startRegistration(context);
		FidoResult result = results.await();
		assertEquals(177, results.code);
		assertFalse(results.ok);
		return result;
	}

	@Test
	public void missingContextKeyIs1001() throws Exception {
		grantPhoneState();
		assertEquals(1001, register(null, "https://localhost/processUafRequest").getErrorCode());
	}

	@Test
	public void missingPhoneStatePermissionIs1010() throws Exception {
		assertEquals(1010, register(user("alice"), "https://localhost/processUafRequest").getErrorCode());
	}

	@Test
	public void userNameMustBeNonBlankAndAtMost128() throws Exception {
		grantPhoneState();
		assertEquals(1011, register(user("   "), "https://localhost/processUafRequest").getErrorCode());
		// new char[129] holds 129 NUL chars, and replacing them gives 129 'a's, one over the
		// limit. This reports 1001, while a blank name gets 1011.
		assertEquals(1001, register(user(new String(new char[129]).replace('\0', 'a')), "https://localhost/processUafRequest").getErrorCode());
	}

	@Test
	public void fifthNetworkFailureIs9000() throws Exception {
		grantPhoneState();
		int port;
		// Binding port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so each registration fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "https://localhost:" + port + "/processUafRequest";
		// i runs from 1 to 4, so the first four calls give 4001. The fifth gives 9000 and the
		// sixth is 4001 again.
		for (int i = 1; i < 5; i++) {
			assertEquals(4001, register(user("alice"), url).getErrorCode());
		}
		assertEquals(9000, register(user("alice"), url).getErrorCode());
		assertEquals(4001, register(user("alice"), url).getErrorCode());
	}

	@Test
	public void serverCertificateOutsideTheTrustStoreIsRefusedWithTheSslFlagOff() throws Exception {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(ClientTests.certificate("CN=localhost")));
		// The flag is global, so finally turns it back on and later tests start with it on.
		MagicFIDOUtil.setSSLEnable(false);
		try {
			new ServerTrustManager().checkServerTrusted(new X509Certificate[] { certificate }, "RSA");
			fail("a certificate no trust anchor vouches for was accepted");
		} catch (CertificateException expected) {
		} finally {
			MagicFIDOUtil.setSSLEnable(true);
		}
	}

	@Test
	public void failedDeregSelectionStopsTheDeregistration() {
		RpResults results = new RpResults();
		// mTransCallback is static. RpResults.callback(179) records the final result under code
		// 179, and results.result is read after the looper has run.
		Deregistration.mTransCallback = results.callback(179);
		UAFClient.UAFClientFinishCallback none = (id, status, data) -> {};
		DeregistrationHandler handler = new DeregistrationHandler(activity, 1001, user("alice"), "https://localhost:1/processUafRequest", none, null);
		// AsmListActivity ends with errorCode 5 when no authenticator suits: no request may go out as "deregister all".
		handler.setDataIntent(new Intent().putExtra("errorCode", (short) 5));
		// sendEmptyMessage only queues message 3, and idle runs it on the main looper before the
		// result is read.
		handler.sendEmptyMessage(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2002, results.result.getErrorCode());
	}

	@Test
	public void userIdComesFromTheJwtOnly() {
		Gson gson = new Gson();
		Token other = gson.fromJson("{\"type\":\"OAUTH2\",\"value\":\"abc\"}", Token.class);
		// A token whose type is not JWT gives no user ID.
		assertNull(CommonFunc.getUserIdFromToken(new Token[] { other }));
		// The payload segment is URL-safe Base64 without padding or line breaks, the form a JWT
		// uses; the user ID is read from its id field.
		String payload = android.util.Base64.encodeToString("{\"id\":\"alice\"}".getBytes(),
				android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
		Token jwt = gson.fromJson("{\"type\":\"JWT\",\"value\":\"eyJhbGciOiJFUzI1NiJ9." + payload + ".c2ln\"}", Token.class);
		// The JWT is found even when a non-JWT token comes before it in the array.
		assertEquals("alice", CommonFunc.getUserIdFromToken(new Token[] { other, jwt }));
	}
}
