/*
 * Shared fixture for the client tests: it builds a host activity whose package reports a generated
 * signing certificate, starts UAFClient with the extras a caller sends, and collects every
 * callback intent in results. The usual order of calls is start or openList, then
 * verificationCommand on the list screen, verified to have the authenticator answer, and
 * finishVerification to return that answer. idle follows each step, so work posted to the main
 * looper has run before assertions. Static helpers build UAF request JSON, self-signed
 * certificates and a local HTTPS facet server; facetServer also sets JVM-wide trust-store
 * properties, which the caller has to clear.
 */
package com.dream.magic.fido.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.auth.api.UserVerificationTokenHelper;
import com.dream.magic.fido.authenticator.finger.local.UserLocal_Normal_Activity;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.stubs.keystore.AndroidKeyStoreProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Test helper: the caller's activity and the client started as 003's UafClientLauncher starts it. */
public class ClientTests {
    /**
     * Put into every registration and authentication request, so tests can find it again in the
     * final challenge params.
     */
    public static final String CHALLENGE = "H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo";
    /**
     * Each client callback appends its intent here in arrival order; lastError reads the newest.
     */
    public final List<Intent> results = new ArrayList<>();
    public final Activity activity;
    /**
     * Copied into each start as the divideAuthStep extra; it stays false unless a test sets it.
     */
    public boolean divideAuthStep;

    public ClientTests() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's signing certificate, as the device has it (facet ID and ASM caller hash).
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(certificate("CN=app"))};
    }

    /** A self-signed certificate with one extension. */
    private static X509Certificate certificate(KeyPair kp, String dn, ASN1ObjectIdentifier ext, ASN1Encodable value)
            throws Exception {
        // Subject and issuer are the same name and the key signs its own certificate, with serial
        // 10, validity starting at the epoch, and the single extension marked non-critical.
        X500Name name = new X500Name(dn);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                new Date(0), new Date(4102444800000L), name, kp.getPublic()).addExtension(ext, false, value)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    /** A certificate under a certificate policy, as K-FIDO signing certificates have. */
    public static byte[] certificate(String dn) throws Exception {
        // Each call makes a fresh RSA key pair, so two certificates with the same DN still differ;
        // the DER encoding is returned for use as a Signature or as a stored sign certificate.
        return certificate(KeyPairGenerator.getInstance("RSA").generateKeyPair(), dn, Extension.certificatePolicies,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.2.1.2")))).getEncoded();
    }

    /**
     * A local HTTPS server (certificate for localhost, trusted through the JVM trust store) that
     * answers every GET with the given trusted-facets body and counts the requests.
     */
    public static HttpsServer facetServer(String body, AtomicInteger gets) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = certificate(kp, "CN=localhost", Extension.subjectAlternativeName,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key entry and the key store both use an empty password, and kmf.init must be given
        // that same empty password to unlock the entry.
        ks.setKeyEntry("tls", kp.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, new char[0]);
        // The platform's TLS provider (Conscrypt) on both ends: a SunJSSE server side reset the
        // handshake with the Conscrypt client here.
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        // Null trust managers and a null random source leave the provider's defaults in place;
        // only the server key is supplied.
        ssl.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", cert);
        // The trust store holding only this certificate goes to a temporary file because the
        // trust-store property takes a path; the file is deleted when the JVM exits.
        File f = File.createTempFile("trust", ".p12");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            trust.store(out, "changeit".toCharArray());
        }
        // These properties are JVM-wide and stay set after return, so default TLS contexts created
        // afterwards trust this server's certificate until a caller clears them.
        System.setProperty("javax.net.ssl.trustStore", f.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 lets the system pick a free port, which callers read back through getAddress;
        // backlog 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/facets", e -> {
            // Counted before answering, so a test can check how many fetches the client made.
            gets.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, which can differ from the
            // string's length when the body has non-ASCII characters.
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        server.start();
        return server;
    }

    /** A UAFMessage with one request: op, appID, and the rest of the request object. */
    public static String message(String op, String appID, String body) {
        UAFMessage msg = new UAFMessage();
        // Plain concatenation: op and appID are inserted unescaped, and body must be the request's
        // remaining members as JSON text, without a leading comma.
        msg.setUafProtocolMessage("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\""
                + appID + "\",\"serverData\":\"c2Q\"}," + body + "}]");
        return msg.toJSON();
    }

    public static String regMessage(String appID, String policy) {
        // A registration for user alice with the shared challenge; policy is inserted as raw JSON.
        return message("Reg", appID, "\"challenge\":\"" + CHALLENGE + "\",\"username\":\"alice\",\"policy\":" + policy);
    }

    /**
     * Each call makes a fresh UAFClient with callback code 1 that appends to results; the closing
     * idle runs the work the client posted to the main looper, so answers that need no user step
     * are already in results on return.
     */
    public void start(String type, String message, int discoverKey) {
        Intent i = new Intent();
        i.putExtra("UAFIntentType", type);
        i.putExtra("message", message);
        i.putExtra("channelBindings", "{}");
        i.putExtra("MagicDiscoverKey", discoverKey);
        i.putExtra("divideAuthStep", divideAuthStep);
        UAFClient client = new UAFClient(activity);
        client.setUAFClientCallback(1, (id, status, data) -> results.add(data));
        client.startUAFClient(i);
        idle();
    }

    /** Starts an operation and opens the list screen the client asked for. */
    public AsmListActivity openList(String message) {
        start("UAF_OPERATION", message, 0);
        return openStartedList();
    }

    public AsmListActivity openStartedList() {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next start, not this one.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(AsmListActivity.class.getName(), i.getComponent().getClassName());
        // setup creates, starts and resumes the screen with the client's intent, and the idle runs
        // what the screen posts during start-up.
        AsmListActivity a = Robolectric.buildActivity(AsmListActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** The command the ASM handed to its verification screen, started from the list screen. */
    public static byte[] verificationCommand(Activity list) {
        // This read also consumes the started intent, so each verification screen's command can be
        // read only once.
        Intent screen = shadowOf(list).getNextStartedActivity();
        assertEquals(UserLocal_Normal_Activity.class.getName(), screen.getComponent().getClassName());
        // The command travels as a byte array inside the reqBundle bundle, under the ASM's command
        // key.
        return screen.getBundleExtra("reqBundle").getByteArray(ASMProcessor.BUN_CMD_TLV);
    }

    /** The screen's result once the user is verified: the authenticator registered or signed the command. */
    public static Bundle verified(Context context, byte[] cmd, boolean sign) throws Exception {
        Bundle b = new Bundle();
        b.putBoolean("userverification", true);
        if (sign) {
            // For signing, the bundle holds the response TLV from Auth_Sign and a user
            // verification token stored from the token the command asks for.
            b.putByteArray("bundle_respTLV", new Auth_Sign().process(context, cmd, false, null, true, null));
            b.putByteArray("uvtoken", UserVerificationTokenHelper.storeUserVerificationToken(context,
                    new Auth_Sign().getReqUVToken(context, cmd)));
        } else {
            // The attestation part key comes from the RP server; any one serves here.
            b.putByteArray("bundle_respTLV", new Auth_Register().process(context, cmd, new KCertInfo(context), null, null, new byte[] {1}));
            // For registration, a newly issued token is stored instead.
            b.putByteArray("uvtoken", UserVerificationTokenHelper.issueUserVerificationToken(context));
        }
        return b;
    }

    /** Ends the verification screen with the given result, as the screen hands it back. */
    public static AuthBaseActivity finishVerification(Bundle uvResult) {
        // A bare screen is created only to call sendResult; it sends RESULT_OK even for a user
        // cancel, because the outcome travels in the bundle.
        AuthBaseActivity screen = Robolectric.buildActivity(AuthBaseActivity.class).create().get();
        screen.sendResult(screen, Activity.RESULT_OK, new Intent().putExtra("bundle_uvresult", uvResult));
        // Runs the callbacks the result triggers on the main looper before the caller checks
        // results.
        idle();
        return screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public short lastError() {
        // Returns the newest result's errorCode, or -1 if that extra is missing; with no results,
        // get(-1) throws IndexOutOfBoundsException.
        return results.get(results.size() - 1).getShortExtra("errorCode", (short) -1);
    }
}
