/*
 * Sets global state the SDK reads: a keystore provider, the app's package signature, the phone
 * permission, a static authenticator policy, the SSL flag and the request counter. It then starts
 * RpServer and makes it trust this app's facet. Tests build one RpUser before any job, call play
 * after each start call and close it at the end. close stops the server and resets the policy and
 * database singletons. play keeps the looper moving, and each pass handles at most one started
 * screen or one showing dialog before checking for a result again.
 */
package com.dream.magic.fido.rpsdk.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;
import com.dream.magic.stubs.rpserver.RpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Test helper: the device and the user around the SDK. Sets up the app (signing certificate, phone
 * permission, keystore) and the RP server stand-in trusting the app's facet; then, while an
 * operation runs, opens each screen the SDK starts, picks the authenticator and the certificate in the lists,
 * types the passcode and confirms dialogs.
 */
final class RpUser {
	final Activity activity;
	final RpServer server;
	/**
	 * Typed into any dialog that has an android.R.id.edit field; it is not final, so a test can
	 * change it before play.
	 */
	String passcode = "135790";
	/**
	 * Class names of the started activities, in order; play appends to it, and tests read and
	 * clear it.
	 */
	final List<String> screens = new ArrayList<>();

	RpUser() throws Exception {
		AndroidKeyStoreProvider.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A self-signed RSA certificate made for each RpUser becomes the app's signing certificate
		// below.
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=App");
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
		// Robolectric's package info now reports this certificate as the app's signature, and the
		// same bytes are hashed into the trusted facet at the end.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { new Signature(cert) };
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// The device has the passcode authenticator alone.
		ASMProcessor.mAuthPolicy = new Hashtable<>();
		// Every local policy kind is listed, with true only for the passcode and false for the
		// other three.
		for (int kind : new int[] { AuthInstallPolicy.LocalPolicy_FINGERPRINT, AuthInstallPolicy.LocalPolicy_PASSCODE, AuthInstallPolicy.LocalPolicy_PATTERN, AuthInstallPolicy.LocalPolicy_VOICE })
			ASMProcessor.mAuthPolicy.put(kind, kind == AuthInstallPolicy.LocalPolicy_PASSCODE);
		// With the flag off, ServerTrustManager refuses certificates its trust store does not
		// vouch for, as RpErrorPathsTest checks, so the server's trust anchor is installed next.
		MagicFIDOUtil.setSSLEnable(false);
		FidoSdkStarter.requestCounter = 0;
		server = RpServer.start();
		server.installTrustAnchor();
		// The facet is android:apk-key-hash: followed by the unpadded standard Base64 of the
		// certificate's SHA-1 digest.
		server.setTrustedFacets("android:apk-key-hash:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)));
	}

	/** Stops the server; the database helpers are singletons, each test gets fresh files. */
	void close() throws Exception {
		server.stop();
		ASMProcessor.mAuthPolicy = null;
		for (Class<?> helper : new Class<?>[] { ASMDBHelper.class, AuthDBHelper.class }) {
			// Nulling the static dbHelper field makes the next getInstance build a new helper, so
			// database state does not leak across tests.
			Field instance = helper.getDeclaredField("dbHelper");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	Registration registration(RpResults results) {
		return new Registration(activity, results, server.getRequestUrl(), server.getResponseUrl());
	}

	Authentication authentication(RpResults results) {
		return new Authentication(activity, results, server.getRequestUrl(), server.getResponseUrl());
	}

	/** Acts as the user until the operation reports its result. */
	FidoResult play(RpResults results) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		Dialog typed = null;
		// Looked up by name because it is an app resource; dialogs that carry this id are
		// confirmed through it rather than through a standard AlertDialog button.
		int alertButton = activity.getResources().getIdentifier("alert_btn", "id", activity.getPackageName());
		// Ends when a result is recorded or after 60 seconds; on timeout the returned result is
		// null.
		while (results.result == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records started activities, so each one is taken from the queue and
			// built here so that its code runs.
			Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				screens.add(started.getComponent().getClassName());
				Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
				// An AsmListActivity may already be finishing after setup; otherwise the first
				// authenticator row is clicked.
				if (screen instanceof AsmListActivity && !screen.isFinishing()) {
					ViewGroup list = screen.findViewById(screen.getResources().getIdentifier("asm_List", "id", screen.getPackageName()));
					if (list != null)
						list.getChildAt(0).performClick();
				} else if (screen instanceof SelectCertActivity) {
					ListView certificates = screen.findViewById(screen.getResources().getIdentifier("cert_list_view", "id", screen.getPackageName()));
					shadowOf(certificates).performItemClick(0);
				}
				// Goes back to idling so the new screen's work runs before any dialog is looked
				// at.
				continue;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				// A dialog with an edit field is answered by typing the passcode and pressing the
				// positive button.
				EditText input = dialog.findViewById(android.R.id.edit);
				if (input != null) {
					input.setText(passcode);
					dialog.findViewById(android.R.id.button1).performClick();
				} else if (dialog.findViewById(alertButton) != null) {
					dialog.findViewById(alertButton).performClick();
				} else if (dialog instanceof AlertDialog && dialog != typed) {
					typed = dialog;
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
				continue;
			}
			// With nothing to answer, a short sleep lets worker threads such as network calls post
			// their results.
			Thread.sleep(10);
		}
		return results.result;
	}
}
