/*
 * Launches the plain and the K-FIDO verification activities with the intent and static handler
 * state the ASM sets, drives them through their dialogs, and reads the bundle each one returns on
 * finishing. Each test prepares a command with TestAuthenticator and stores its local options as a
 * serialized Hashtable in an ASMAuthenticationHandler or ASMRegisterHandler static. It then opens
 * a database transaction before building the activity, mirroring the handler's transaction. result
 * asserts that the screen is finishing and unpacks bundle_uvresult from its result intent.
 */
package com.dream.magic.fido.authenticator.finger.local;

import static com.dream.magic.fido.authenticator.auth.api.TestAuthenticator.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.asm.api.ASMAuthenticationHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMRegisterHandler;
import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.TestCertificate;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.dream.magic.lib_authwrapper.AuthWrapper;
import com.dream.magic.lib_authwrapper.Auth_callback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Hashtable;

/** The two verification screens as the ASM starts them, up to the result they hand back. */
@RunWith(RobolectricTestRunner.class)
public class VerificationScreensTest {
    /**
     * A fresh fixture per test, so each test starts with the passcode authenticator installed.
     */
    private final TestAuthenticator auth = new TestAuthenticator();

    @After
    public void tearDown() throws Exception {
        TestAuthenticator.reset();
    }

    /** Types into the passcode library's open screen and presses OK. */
    private static void enterPasscode(String passcode) {
        // Acts on the most recently shown dialog, so calls must follow the order in which the
        // library opens its screens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(passcode);
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /**
     * The screen reads the command TLV from reqBundle and the operation from opType; these tests
     * pair 0 with a Register command and 1 with a Sign command.
     */
    private static Intent request(Class<? extends Activity> screen, int opType, byte[] cmd) {
        Bundle req = new Bundle();
        req.putByteArray("cmdTLV", cmd);
        // The intent's context is an activity that is never started; Intent only needs it to
        // resolve the target package.
        return new Intent(Robolectric.buildActivity(Activity.class).get(), screen).putExtra("opType", opType).putExtra("reqBundle", req);
    }

    /** The local options that the K-FIDO screen reads: five tries, retry and full screen 0, back button shown. */
    private static Hashtable<String, Object> kfidoOptions() {
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        for (String key : new String[]{"ReqAuth_MAXTryLocal", "ReqAuth_RetryLocal", "ReqAuth_MAXTryCertLocal",
                "ReqAuth_RetryCertLocal", "ReqAuth_LocalFullScreen"}) {
            // Keys containing MAX get 5 and the rest get 0; for example, ReqAuth_MAXTryCertLocal
            // is 5 and ReqAuth_RetryCertLocal is 0.
            options.put(key, key.contains("MAX") ? 5 : 0);
        }
        options.put("ReqAuth_HideBackLocal", false);
        return options;
    }

    private static Bundle result(Activity screen) {
        // Checking isFinishing first makes a screen that never finished fail here, instead of
        // later at a missing result.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent().getBundleExtra("bundle_uvresult");
    }

    @Test
    public void plainScreenSignsOnceThePasscodeIsEntered() throws Exception {
        RegisterCmdResp registered = auth.register(new KCertInfo(auth.context), null);
        // The user's passcode, set in the passcode library when the key was registered.
        AuthWrapper wrapper = new AuthWrapper(Robolectric.buildActivity(Activity.class).setup().get(), new Auth_callback() {
            public void onResultRegister(boolean result, String code) {
            }

            public void onResultVerify(boolean result, String code) {
            }
        });
        // The library's registration takes two passcode entries of the same value, after which it
        // holds the passcode the screen checks later.
        wrapper.setUserVerificationType(103);
        wrapper.reqRegVerification();
        enterPasscode("2580");
        enterPasscode("2580");

        // What the ASM's authentication handler holds when it starts the screen, inside its transaction.
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        options.put("ReqAuth_LocalFullScreen", 0);
        // Serialized with ConvertObject because the screen reads its options as bytes from this
        // static field.
        ASMAuthenticationHandler.localOptionData = ConvertObject.objectToByteArray(options);
        // Here it is 4, the passcode value in the policy keys; the fingerprint test below sets 2.
        ASMAuthenticationHandler.userVerification = 4;
        SignCmd cmd = auth.signCmd(registered.getKeyHandle(), TOKEN);
        byte[] uvToken = "uv-token".getBytes();
        // The screen hands this token back as uvtoken, which the assertions below compare.
        cmd.setUserVerifyToken(uvToken);
        // Left open, as the handler holds it while the screen runs.
        auth.db.beginTransaction();
        UserLocal_Normal_Activity screen = Robolectric.buildActivity(UserLocal_Normal_Activity.class,
                request(UserLocal_Normal_Activity.class, 1, cmd.encode())).setup().get();

        // On the screen a single entry is enough; the screen then signs and finishes.
        enterPasscode("2580");
        Bundle result = result(screen);
        assertTrue(result.getBoolean("userverification"));
        assertArrayEquals(uvToken, result.getByteArray("uvtoken"));
        SignCmdResp resp = SignCmdResp.decode(result.getByteArray("bundle_respTLV"));
        assertEquals(0, resp.getStatusCode());
        assertArrayEquals(registered.getRegAssertion().getKeyId(), resp.getAuthAssertion().getKeyId());
    }

    @Test
    public void kfidoScreenShowsTheUsersCertificate() throws Exception {
        // The Korean locale makes the alert show the Korean message compared below.
        RuntimeEnvironment.setQualifiers("ko");
        Hashtable<String, Object> options = kfidoOptions();
        // A registration reads its options from ASMRegisterHandler, not from the authentication
        // handler's statics.
        ASMRegisterHandler.localOption = ConvertObject.objectToByteArray(options);
        ASMRegisterHandler.userVerification = 4;
        // A K-FIDO registration: the caller's certificate comes as an extension of the command.
        Extension kCert = new Extension();
        kCert.setId("ID_KFIDO_CERTIFICATE");
        kCert.setData(Base64URLHelper.encodeToString(("{\"deliveryType\":2,\"signCert\":\""
                + Base64URLHelper.encodeToString(TestCertificate.CERT) + "\",\"signPri\":\""
                + Base64URLHelper.encodeToString(TestCertificate.ENCRYPTED_KEY) + "\"}").getBytes()));
        // No file is read: the screen gets the certificate from this extension, whose data is the
        // Base64URL of the JSON.
        RegisterCmd cmd = auth.registerCmd();
        cmd.setExtension(new Extension[]{kCert});
        auth.db.beginTransaction();
        UserLocalVerificationActivity screen = Robolectric.buildActivity(UserLocalVerificationActivity.class,
                request(UserLocalVerificationActivity.class, 0, cmd.encode())).setup().get();

        // View ids are resolved by name at runtime through AuthenticatorHelper, the same way for
        // every view looked up below.
        TextView issuer = screen.findViewById(AuthenticatorHelper.getIdResourceId(screen, "issuerDN"));
        // endsWith keeps the check independent of the label text before the colon.
        assertTrue(issuer.getText().toString().endsWith(": 금융결제원"));
        TextView subject = screen.findViewById(AuthenticatorHelper.getIdResourceId(screen, "certDN"));
        assertEquals("Hong Gildong", subject.getText().toString());

        // The secure keypad for the certificate password refuses to start without its licence; the
        // screen says so in the device language and, once confirmed, returns without a verification.
        DialogFragment alert = (DialogFragment) screen.getFragmentManager().findFragmentByTag("Auth_LocalAlert");
        TextView detail = alert.getDialog().findViewById(AuthenticatorHelper.getIdResourceId(screen, "alert_detail"));
        assertEquals(ErrorMessages.noVirtualKeypadKo, detail.getText().toString());
        // Pressing the alert's button is what finishes the screen, so the result is read only
        // afterwards.
        alert.getDialog().findViewById(AuthenticatorHelper.getIdResourceId(screen, "alert_btn")).performClick();
        Bundle result = result(screen);
        // Neither verified nor cancelled: the caller learns that verification failed without the
        // user backing out.
        assertFalse(result.getBoolean("userverification"));
        assertFalse(result.getBoolean("usercancel"));
    }

    @Test
    public void kfidoScreenWithoutCertificateEndsWhenTheFingerprintFails() throws Exception {
        RegisterCmdResp registered = auth.register(new KCertInfo(auth.context), null);
        // The system fingerprint service is shadowed with hardware present and one enrolled
        // finger, so the screen can start a scan.
        ShadowFingerprintManager sensor = Shadow.extract(auth.context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Hashtable<String, Object> options = kfidoOptions();
        // Certificate verification is left enabled, yet this registration carries no certificate.
        options.put("ReqAuth_DisalbeVerifyCert", false);
        ASMAuthenticationHandler.localOptionData = ConvertObject.objectToByteArray(options);
        ASMAuthenticationHandler.userVerification = 2;
        auth.db.beginTransaction();
        UserLocalVerificationActivity screen = Robolectric.buildActivity(UserLocalVerificationActivity.class,
                request(UserLocalVerificationActivity.class, 1, auth.signCmd(registered.getKeyHandle(), TOKEN).encode())).setup().get();

        // The sensor is locked out. With no certificate there is no password to check instead.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps the pending callback in a private static field, which is read here by
        // reflection.
        FingerprintManager.AuthenticationCallback scan = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        scan.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "Locked");
        Bundle result = result(screen);
        assertFalse(result.getBoolean("userverification"));
        // Unlike the alert path, this outcome is reported as a user cancel.
        assertTrue(result.getBoolean("usercancel"));
    }
}
