/*
 * Runs UAFClient end to end under Robolectric with the real ASM and authenticators. The cases
 * cover discovery with and without the K-FIDO certificate data, policy checks, deregistration,
 * facet checking of an https appID against a local HTTPS server, and a registration followed by an
 * authentication, either plain, with a transaction, or split into two steps. Each test gets a
 * fresh ClientTests, most drive its chain of openList, verify and finalChallenge, and outcomes are
 * read from the callback intents in t.results. In each test a registration comes before any
 * authentication, which signs with the key that registration created.
 */
package com.dream.magic.fido.client.process;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMRegisterInfo;
import com.dream.magic.fido.client.ClientTests;
import com.dream.magic.fido.client.asm.protocol.ASMRequest;
import com.dream.magic.fido.client.asm.protocol.ASMResponse;
import com.dream.magic.fido.client.asm.protocol.RegisterOut;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.uaf.application.DiscoveryData;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The client jobs as 003's UafClientLauncher starts them, with the real ASM behind. */
@RunWith(RobolectricTestRunner.class)
public class UAFClientTest {
    private ClientTests t;

    @Before
    public void setUp() throws Exception {
        t = new ClientTests();
    }

    @After
    public void tearDown() throws Exception {
        TestAuthenticator.reset();
    }

    @Test
    public void discoverListsTheInstalledAuthenticators() throws Exception {
        // A null message is enough for discovery; the answer arrives during start and carries
        // error 0.
        t.start("DISCOVER", null, 0);
        assertEquals(1, t.results.size());
        Intent r = t.results.get(0);
        assertEquals("DISCOVER_RESULT", r.getStringExtra("UAFIntentType"));
        assertEquals(0, t.lastError());
        DiscoveryData d = new DiscoveryData();
        d.fromJSON(r.getStringExtra("discoveryData"));
        // The ASM reports four authenticators in this setup.
        assertEquals(4, d.getAvailableAuthenticators().length);
        assertEquals(1, (int) d.getSupportedUAFVersions()[0].getMajor());
        // With discover key 0, no kexclusiveData is returned.
        assertNull(r.getStringExtra("kexclusiveData"));
    }

    @Test
    public void asmResponseKeepsItsPayloadTypeWhenAnotherMessageIsMadeMeanwhile() {
        // The payload type is fixed when the response is made; building an unrelated request in
        // between must not change how responseData is parsed, or the cast below throws
        // ClassCastException.
        ASMResponse response = new ASMResponse("RegisterOut");
        new ASMRequest("DeregisterIn");
        response.fromJSON("{\"statusCode\":0,\"responseData\":{\"assertion\":\"YQ\",\"assertionScheme\":\"UAFV1TLV\"}}");
        assertEquals("YQ", ((RegisterOut) response.getResponseData()).getAssertion());
    }

    @Test
    public void discoverWithCertificateListReturnsKFidoData() throws Exception {
        t.start("DISCOVER", null, 0); // installs the authenticators
        ASMRegisterInfo info = new ASMRegisterInfo();
        info.setAAID("0020#A201");
        info.setAppId("app");
        info.setCallerId("caller");
        info.setPersonaId("persona");
        info.setKeyId("a2V5");
        info.setKeyHandle("aGFuZGxl");
        // The registration record stores a signing certificate with subject CN=signer,
        // base64url-encoded.
        info.setSignCert(Base64URLHelper.encodeToString(ClientTests.certificate("CN=signer")));
        assertTrue(ASMDBHelper.getInstance(t.activity).insertRegisterInfo(info));
        // Discover key 3 asks for the certificate data; this second result sits at index 1.
        t.start("DISCOVER", null, 3);
        KExclusiveData k = new KExclusiveData();
        k.fromJSON(t.results.get(1).getStringExtra("kexclusiveData"));
        // The subject DN read from the stored certificate comes back unchanged.
        assertEquals("CN=signer", k.getKCertificateInfo()[0].getSubjectDN());
    }

    @Test
    public void checkPolicyAcceptsALocalAuthenticatorOnly() throws Exception {
        // A known local AAID passes the policy check with code 0.
        t.start("CHECK_POLICY", ClientTests.regMessage("", "{\"accepted\":[[{\"aaid\":[\"0020#A201\"]}]]}"), 0);
        assertEquals("CHECK_POLICY_RESULT", t.results.get(0).getStringExtra("UAFIntentType"));
        assertEquals(0, t.lastError());
        // An AAID that no authenticator has gives code 5 in a second result.
        t.start("CHECK_POLICY", ClientTests.regMessage("", "{\"accepted\":[[{\"aaid\":[\"FFFF#0001\"]}]]}"), 0);
        assertEquals(2, t.results.size());
        assertEquals(5, t.lastError());
    }

    @Test
    public void deregisterAnswersOnce() throws Exception {
        String keyID = "a2V5SWRrZXlJZGtleUlka2V5SWRrZXlJZGtleUlk";
        // Two authenticators in one deregistration request still produce a single result.
        t.start("UAF_OPERATION", ClientTests.message("Dereg", "", "\"authenticators\":[{\"aaid\":\"0020#A201\",\"keyID\":\""
                + keyID + "\"},{\"aaid\":\"0020#A701\",\"keyID\":\"" + keyID + "\"}]"), 0);
        assertEquals(1, t.results.size());
        assertEquals("UAF_OPERATION_RESULT", t.results.get(0).getStringExtra("UAFIntentType"));
        assertEquals(0, t.lastError());
    }

    private void registerWithFacets(String facetId) throws Exception {
        AtomicInteger gets = new AtomicInteger();
        // The facet list trusts just the given facet ID.
        HttpsServer server = ClientTests.facetServer("{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\""
                + facetId + "\"]}]}", gets);
        try {
            // Pointing appID at the local server makes the client fetch the trusted-facet list
            // over HTTPS.
            String appID = "https://localhost:" + server.getAddress().getPort() + "/facets";
            t.start("UAF_OPERATION", ClientTests.regMessage(appID, "{\"accepted\":[[{\"aaid\":[\"0020#A201\"]}]]}"), 0);
            // The list is fetched on a worker thread, which then goes on with the operation.
            for (int i = 0; i < 200 && t.results.isEmpty() && started == null; i++) {
                // Up to 200 rounds of 50 ms, about 10 seconds, ending early once a result arrives
                // or a screen starts; getNextStartedActivity consumes the intent, so it is kept in
                // started.
                Thread.sleep(50);
                started = shadowOf(t.activity).getNextStartedActivity();
            }
            // Exactly one fetch of the facet list for the operation.
            assertEquals(1, gets.get());
        } finally {
            server.stop(0);
            // Clears the trust-store path that facetServer set, so later tests do not use the
            // temporary store.
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    /**
     * Set by registerWithFacets; it stays null if the client started no activity in time, and each
     * new test instance starts with it null.
     */
    private Intent started;

    @Test
    public void httpsAppIdTrustedFacetGoesOnToTheAuthenticatorList() throws Exception {
        // The app's own apk key hash, derived from the signing certificate the fixture set, is
        // trusted, so the list opens and no result is sent.
        registerWithFacets(FacetResolver.getApkKeyHash(t.activity));
        assertEquals(AsmListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(t.results.isEmpty());
    }

    @Test
    public void httpsAppIdUntrustedFacetAnswersError() throws Exception {
        // Any other ID fails the facet check: no screen starts and the result carries code -14.
        registerWithFacets("android:apk-key-hash:other");
        assertNull(started);
        assertEquals("UAF_OPERATION_RESULT", t.results.get(0).getStringExtra("UAFIntentType"));
        assertEquals(-14, t.lastError());
    }

    /**
     * The pattern authenticator: installed third but listed fourth (by AAID), so its registrations
     * must be matched to it by its place in the list, not by its authenticator index.
     */
    private static final String PATTERN = "{\"accepted\":[[{\"aaid\":[\"0020#A701\"]}]]}";

    /** The user is verified on the ASM's screen, which then has the authenticator register or sign. */
    private Intent verify(AsmListActivity list, boolean sign) throws Exception {
        // Reads the command from the list's verification screen, has the authenticator answer it,
        // and returns that answer as the screen's result.
        ClientTests.finishVerification(ClientTests.verified(list, ClientTests.verificationCommand(list), sign));
        assertEquals(1, t.results.size());
        // Removed so that the next operation's result is again at index 0.
        Intent r = t.results.remove(0);
        assertEquals("UAF_OPERATION_RESULT", r.getStringExtra("UAFIntentType"));
        assertEquals(0, r.getShortExtra("errorCode", (short) -1));
        return r;
    }

    /** The UAF response in a result: its one assertion (checked) and the final challenge it carries. */
    private static String finalChallenge(Intent result) throws Exception {
        // The message extra holds a UAFMessage whose protocol message is a JSON array; its first
        // element is the response.
        JsonObject response = JsonParser.parseString(UAFMessage.fromJSON(result.getStringExtra("message"))
                .getUafProtocolMessage()).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject assertion = response.getAsJsonArray("assertions").get(0).getAsJsonObject();
        assertEquals("UAFV1TLV", assertion.get("assertionScheme").getAsString());
        assertTrue(Base64URLHelper.decode(assertion.get("assertion").getAsString()).length > 0);
        // fcParams is base64url-encoded JSON text, decoded here as UTF-8.
        return new String(Base64URLHelper.decode(response.get("fcParams").getAsString()), StandardCharsets.UTF_8);
    }

    private String auth(String transaction) {
        // Authentication with the shared challenge and the pattern policy; transaction is appended
        // raw, so it must be empty or start with a comma.
        return ClientTests.message("Auth", "", "\"challenge\":\"" + ClientTests.CHALLENGE + "\",\"policy\":" + PATTERN
                + transaction);
    }

    @Test
    public void registrationThenAuthenticationAnswerSignedResponses() throws Exception {
        String fcp = finalChallenge(verify(t.openList(ClientTests.regMessage("", PATTERN)), false));
        // The params text is passed as the failure message, so a failing run shows what was
        // actually sent.
        assertTrue(fcp, fcp.contains(ClientTests.CHALLENGE));
        // The registration's final challenge also names the facet, which is the app's apk key
        // hash.
        assertTrue(fcp, fcp.contains(FacetResolver.getApkKeyHash(t.activity)));

        // This authentication signs with the key the registration above just created.
        fcp = finalChallenge(verify(t.openList(auth("")), true));
        assertTrue(fcp, fcp.contains(ClientTests.CHALLENGE));
    }

    @Test
    public void authenticationWithTransactionShowsItBeforeSigning() throws Exception {
        // Registers first, so there is a key to sign with.
        verify(t.openList(ClientTests.regMessage("", PATTERN)), false);
        // The content is the base64url form of the plain text, and the dialog must show it
        // decoded.
        AsmListActivity list = t.openList(auth(",\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\""
                + Base64URLHelper.encodeToString("Pay 10 EUR".getBytes()) + "\"}]"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pay 10 EUR", shadowOf(dialog).getMessage().toString());
        // Confirming the transaction lets verification go on; idle runs what the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClientTests.idle();
        finalChallenge(verify(list, true));
    }

    @Test
    public void dividedAuthenticationWaitsForTheSecondStep() throws Exception {
        verify(t.openList(ClientTests.regMessage("", PATTERN)), false);
        // Set before start, so the extra reaches the client.
        t.divideAuthStep = true;
        t.start("UAF_OPERATION", auth(""), 0);
        // The first step answers FirstReadySuccess as true and starts no screen.
        assertTrue(t.results.remove(0).getBooleanExtra("FirstReadySuccess", false));
        assertNull(shadowOf(t.activity).peekNextStartedActivity());
        // The second step opens the list that the first step prepared.
        UAFProcessor.showFIDOAuthentication(t.activity);
        finalChallenge(verify(t.openStartedList(), true));
    }
}
