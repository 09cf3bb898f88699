/*
 * Exercises the authenticator list screen through the shared ClientTests fixture. The cases are a
 * registration whose policy matches two local authenticators, a list that also offers a disallowed
 * authenticator and first deregisters it at a local HTTP endpoint, the cancel button, and the
 * deregistration mode that only reports the chosen AAID. Most tests end with cancelVerification,
 * which checks that the row click reached the ASM's verification screen and then closes the
 * operation with the cancel code.
 */
package com.dream.magic.fido.client.asm.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.client.ClientTests;
import com.dream.magic.fido.client.ResourceLookup;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The authenticator list screen as the client opens it for a registration. */
@RunWith(RobolectricTestRunner.class)
public class AsmListActivityTest {
    /**
     * A new fixture per test, so results and the host activity never carry over.
     */
    private ClientTests t;

    @Before
    public void setUp() throws Exception {
        t = new ClientTests();
    }

    @After
    public void tearDown() throws Exception {
        TestAuthenticator.reset();
    }

    private AsmListActivity open(String policy) {
        // A registration request with an empty appID and the given policy JSON.
        return t.openList(ClientTests.regMessage("", policy));
    }

    private LinearLayout rows(AsmListActivity a) {
        return a.findViewById(ResourceLookup.getIdRes(a, "asm_List"));
    }

    /** The ASM opened its verification screen; the user cancels it, which ends the operation. */
    private void cancelVerification(Activity list) {
        // Only the assertion that the verification screen was started matters here; the returned
        // command is not used.
        ClientTests.verificationCommand(list);
        Bundle b = new Bundle();
        b.putBoolean("usercancel", true);
        // usercancel alone marks the cancel; the operation must then end with exactly one result
        // carrying code 3.
        ClientTests.finishVerification(b);
        assertEquals(1, t.results.size());
        assertEquals(3, t.lastError());
    }

    @Test
    public void severalMatchesShowTheListAndAChoiceRegisters() {
        // Two accepted sets of one AAID each give one row per matching authenticator.
        AsmListActivity a = open("{\"accepted\":[[{\"aaid\":[\"0020#A201\"]}],[{\"aaid\":[\"0020#A701\"]}]]}");
        assertEquals(2, rows(a).getChildCount());
        rows(a).getChildAt(1).performClick();
        ClientTests.idle();
        // A row click starts verification but does not answer the caller yet.
        assertTrue(t.results.isEmpty());
        cancelVerification(a);
    }

    @Test
    public void disallowedChoiceDeregistersAtTheServerThenRegisters() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each POST body and answers 200 with the two-byte body ok.
        server.createContext("/dereg", e -> {
            posts.add(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            e.sendResponseHeaders(200, 2);
            e.getResponseBody().write("ok".getBytes());
            e.close();
        });
        server.start();
        try {
            // Static fields that the screen reads for the deregistration call; the URL uses the
            // port the server picked.
            AsmListActivity.REST_DEREG_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/dereg";
            AsmListActivity.REST_DEREG_USERNAME = "alice";
            AsmListActivity.REST_DEREG_DEVICEID = "dev1";
            // The disallowed authenticator still shows as a second row; clicking it must post to
            // the deregistration URL before registering.
            AsmListActivity a = open("{\"accepted\":[[{\"aaid\":[\"0020#A201\"]}]],"
                    + "\"disallowed\":[{\"aaid\":[\"0020#A701\"],\"keyIDs\":[\"a2V5\"]}]}");
            assertEquals(2, rows(a).getChildCount());
            rows(a).getChildAt(1).performClick();
            // The # in the AAID is percent-encoded as %23 in the form body; poll waits up to 10
            // seconds and returns null if nothing was posted.
            assertEquals("userid=alice&deviceid=dev1&aaid=0020%23A701", posts.poll(10, TimeUnit.SECONDS));
            // The registration follows on the answer, from the network thread.
            for (int i = 0; i < 100 && shadowOf(a).peekNextStartedActivity() == null; i++) {
                // Up to 100 rounds of 50 ms, about 5 seconds; peek leaves the intent queued, so
                // cancelVerification can still take it.
                Thread.sleep(50);
                ClientTests.idle();
            }
            cancelVerification(a);
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelAnswersTheCancelCode() {
        AsmListActivity a = open("{\"accepted\":[[{\"aaid\":[\"0020#A201\"]}],[{\"aaid\":[\"0020#A701\"]}]]}");
        // Cancelling on the list answers code 3 at once and closes the screen.
        a.findViewById(ResourceLookup.getIdRes(a, "asmlist_cancel_btn")).performClick();
        assertEquals(1, t.results.size());
        assertEquals(3, t.lastError());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deregisterListAnswersTheChosenAAID() throws Exception {
        ArrayList<String> infos = new ArrayList<>();
        for (String aaid : new String[] {"0020#A201", "0020#A701"}) {
            AuthenticatorInfo info = new AuthenticatorInfo();
            info.setAAID(aaid);
            // One AuthenticatorInfo JSON per AAID, in this order; row 1 is the second entry,
            // 0020#A701.
            info.setUserVerification(aaid.endsWith("A201") ? 4 : 128);
            infos.add(info.toJSON());
        }
        List<Intent> answers = new ArrayList<>();
        // Callback code 195 receives the deregistration choice directly, with no client behind the
        // screen.
        AsmListActivity.setAsmListActivityCallback(195, (code, status, data) -> answers.add(data));
        AsmListActivity a = Robolectric.buildActivity(AsmListActivity.class, new Intent(t.activity, AsmListActivity.class)
                .putExtra("uiUAFType", "Dereg").putStringArrayListExtra("authInfoArray", infos)).setup().get();
        rows(a).getChildAt(1).performClick();
        // The chosen AAID comes back as a one-element list under DEG_SELECT.
        assertEquals(Collections.singletonList("0020#A701"), answers.get(0).getStringArrayListExtra("DEG_SELECT"));
        assertTrue(a.isFinishing());
    }
}
