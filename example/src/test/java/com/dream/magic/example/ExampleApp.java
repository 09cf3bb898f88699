/*
 * Runs ExampleActivity's register, authenticate and deregister flow under Robolectric while acting
 * as both the device and the user. run sets up a fingerprint sensor with one enrolled print and a
 * signed app, and tells RpServer to trust that app's facet. It then starts each operation and
 * calls play, which loops until onFIDOResult stores a result. Each pass of play runs queued
 * main-thread work and then handles one thing: a started screen, a passcode or pattern dialog, a
 * confirmation, or else a fingerprint touch. The final authentication comes after deregistering
 * and must fail with FIDOSERVER_Unknown_KeyID.
 */
package com.dream.magic.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;
import com.dream.magic.stubs.rpserver.RpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

/**
 * The example: runs the app (ExampleActivity) under Robolectric against the RP server stand-in and
 * plays the device and the user. It registers, authenticates and deregisters the user, then
 * authenticates once more, which the SDK answers with "not registered".
 * Inputs (system properties): example.user, example.kind (passcode, pattern or fingerprint),
 * example.passcode (the passcode, or for a pattern the nodes 1-9 in the order drawn), example.text
 * (transaction text of the authentication; empty for none).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Each input is read once, when the class loads, and a matching system property replaces the
     * default shown.
     */
    private static final String USER = System.getProperty("example.user", "alice");
    private static final String KIND = System.getProperty("example.kind", "passcode");
    private static final String PASSCODE = System.getProperty("example.passcode", "13579");
    private static final String TEXT = System.getProperty("example.text", "Pay 100 EUR to Bob");

    /**
     * Set in run and used by play to complete a pending fingerprint scan.
     */
    private ShadowFingerprintManager sensor;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // With one print enrolled, register mode in FingerDialogFragment skips the enrolment
        // screen and starts scanning at once.
        sensor.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The certificate must exist before the facet is computed from it, and it is new on each
        // run because the key is.
        byte[] appCertificate = signApp(app);

        RpServer server = RpServer.start();
        // The facet is the prefix plus the unpadded standard Base64 of the certificate's SHA-1.
        // The 20 digest bytes give 27 characters.
        server.setTrustedFacets("android:apk-key-hash:"
                + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(appCertificate)));
        server.installTrustAnchor();
        System.out.println("RP server stand-in at " + server.getRequestUrl() + "; user " + USER + ", " + KIND);
        // The finally block stops the server even when an assertion fails.
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            activity.useServer(server.getRequestUrl(), server.getResponseUrl(), USER);

            activity.register();
            // Each operation is followed by play, which returns only once a result is stored.
            // Error code 0 means success.
            assertEquals(0, play(activity).getErrorCode());
            activity.authenticate(TEXT);
            assertEquals(0, play(activity).getErrorCode());
            activity.deregister();
            assertEquals(0, play(activity).getErrorCode());
            // A null text, so this authentication sends no transaction text.
            activity.authenticate(null);
            assertEquals(FidoResult.FIDOSERVER_Unknown_KeyID, play(activity).getErrorCode());
        } finally {
            server.stop();
        }
    }

    /** The installed app's signing certificate, whose hash is the app's facet ID. */
    private static byte[] signApp(Application app) throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Example App");
        // Self-signed: the subject and issuer are the same name, the serial is 1 and validity
        // starts at the epoch. It is signed with the key pair's own private key.
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name,
                key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
        // Replacing the package's signatures makes the package manager report this certificate as
        // the app's signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        return certificate;
    }

    /** The user: opens each screen the SDK starts, picks the authenticator, types, touches, confirms. */
    private FidoResult play(ExampleActivity activity) throws Exception {
        // A 60 s wall-clock limit. The assertion inside the loop fails the test once the limit
        // passes.
        long end = System.currentTimeMillis() + 60000;
        // Remembers the last confirmation clicked, so a dialog that still shows while it closes is
        // not clicked again.
        Dialog confirmed = null;
        while (activity.result == null) {
            assertTrue("no result within 60 s", System.currentTimeMillis() < end);
            // Runs queued main-thread work, including SDK callbacks that may set result.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started activities without launching them. So each explicit
            // intent is taken off the queue and its activity is built here with setup(), while
            // intents with no component are dropped.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                // A list screen that has already finished during setup needs no pick.
                if (screen instanceof AsmListActivity && !screen.isFinishing())
                    pick(screen);
                // Loops again so the new screen's work runs before any dialog is examined.
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            View input = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.edit) : null;
            if (input instanceof EditText) {
                ((EditText) input).setText(PASSCODE);
                dialog.findViewById(android.R.id.button1).performClick();
            } else if (input != null) {
                // An edit view that is not an EditText is taken as the pattern grid. Each digit is
                // the tag of a node, so "13579" clicks nodes 1, 3, 5, 7 and 9 before the positive
                // button is clicked.
                for (char node : PASSCODE.toCharArray())
                    dialog.getWindow().getDecorView().findViewWithTag(String.valueOf(node)).performClick();
                dialog.findViewById(android.R.id.button1).performClick();
            } else if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() && dialog != confirmed) {
                confirmed = dialog;
                System.out.println("user confirms: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                if ("fingerprint".equals(KIND)) {
                    try {
                        // Throws IllegalStateException when no scan is pending, which the catch
                        // treats as nothing to touch.
                        sensor.authenticationSucceeds();
                    } catch (IllegalStateException noScan) {
                        // no scan running
                    }
                }
                // A short pause so the loop does not spin while the SDK is busy.
                Thread.sleep(10);
            }
        }
        return activity.result;
    }

    /** Picks the row of the chosen authenticator kind in the SDK's list screen. */
    private static void pick(Activity list) {
        // The row label comes from the string resource named after the kind, such as
        // authenticator_names_passcode.
        String name = list.getString(list.getResources().getIdentifier("authenticator_names_" + KIND, "string", list.getPackageName()));
        ViewGroup rows = list.findViewById(list.getResources().getIdentifier("asm_List", "id", list.getPackageName()));
        if (rows == null)
            return; // one authenticator only: the screen goes on by itself
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                System.out.println("user picks " + KIND);
                rows.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no row shows the label.
        throw new AssertionError("no " + KIND + " authenticator in the list");
    }
}
