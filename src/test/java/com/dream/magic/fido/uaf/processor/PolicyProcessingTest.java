/*
 * Checks what RegReq and AuthReq select when their policy is applied. Each test builds a request
 * from a fixed JSON template with its own policy, supplies AuthenticatorInfo candidates made by
 * authenticator, and processes for one facet ID. The assertions cover which candidates each
 * accepted set selects, which disallowed ones go to getNoAcceptedList, and how key IDs on the
 * selected candidates are narrowed to those the policy names.
 */
package com.dream.magic.fido.uaf.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Request processing as 002's UAFProcessor drives it: parse, hand in the authenticators, process. */
public class PolicyProcessingTest {
    private static final String FACET = "android:apk-key-hash:abc";
    private static final String CHALLENGE = "H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo";

    /**
     * op and policy are pasted into the JSON unescaped, so policy must already be valid JSON text;
     * the result is an array holding one request.
     */
    private static String request(String op, String policy) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"https://rp.example/facets\","
                + "\"serverData\":\"c2Q\"},\"challenge\":\"" + CHALLENGE + "\",\"username\":\"alice\",\"policy\":" + policy + "}]";
    }

    /**
     * Every candidate gets algorithm 3 and user verification 2, so criteria on those fields hold
     * for all of them; key IDs are set only when some are given.
     */
    private static AuthenticatorInfo authenticator(String aaid, String... keyIDs) {
        AuthenticatorInfo ai = new AuthenticatorInfo();
        ai.setAAID(aaid);
        ai.setAuthenticationAlgorithm((short) 3);
        ai.setUserVerification(2);
        if (keyIDs.length > 0)
            ai.setKeyID(keyIDs);
        return ai;
    }

    @Test
    public void registrationOffersMatchesAndDisallowedWithKeyID() throws Exception {
        AuthenticatorInfo a = authenticator("0012#0001");
        AuthenticatorInfo b = authenticator("0012#0002");
        AuthenticatorInfo c = authenticator("0012#0003");
        RegReq reg = new RegReq();
        // The second set asks for algorithm 1 (ECDSA), which no RSASSA-PSS (3) authenticator meets.
        reg.parseMessage(request("Reg", "{\"accepted\":[[{\"aaid\":[\"0012#0001\",\"0012#0002\"]}],"
                + "[{\"authenticationAlgorithms\":[1]}]],\"disallowed\":[{\"aaid\":[\"0012#0002\"],\"keyIDs\":[\"a2V5\"]}]}"));
        reg.setAuthenticatorInfos(new AuthenticatorInfo[] {a, b, c});

        AuthenticatorInfo[][] selected = reg.process(FACET, null);

        // Only a is selected: b is in the first set's AAID list but hits the disallowed entry, c
        // is in neither list, and the second set matches no candidate.
        assertEquals(1, selected.length);
        assertArrayEquals(new AuthenticatorInfo[] {a}, selected[0]);
        assertEquals(1, reg.getNoAcceptedList().size());
        // b goes to the no-accepted list and afterwards carries the disallowed entry's key ID.
        assertSame(b, reg.getNoAcceptedList().get(0));
        assertArrayEquals(new String[] {"a2V5"}, b.getKeyID());
        // The final challenge params are Base64URL text of JSON that must embed the request's
        // challenge and the facet ID passed to process.
        String fcp = new String(Base64URLHelper.decode(reg.getFinalChallengeParams()), StandardCharsets.UTF_8);
        assertTrue(fcp.contains("\"challenge\":\"" + CHALLENGE + "\""));
        assertTrue(fcp.contains("\"facetID\":\"" + FACET + "\""));
    }

    @Test
    public void noMatchGivesNull() throws Exception {
        RegReq reg = new RegReq();
        // The one set has two criteria; the candidate meets the userVerification one, but no
        // candidate has the AAID, so the set fails and process gives null.
        reg.parseMessage(request("Reg", "{\"accepted\":[[{\"aaid\":[\"FFFF#0001\"]},{\"userVerification\":2}]]}"));
        reg.setAuthenticatorInfos(new AuthenticatorInfo[] {authenticator("0012#0001")});
        assertNull(reg.process(FACET, null));
        // With nothing disallowed, the no-accepted list is null, not empty.
        assertNull(reg.getNoAcceptedList());
    }

    @Test
    public void authenticationCarriesMatchingKeyIDsAndSkipsDisallowed() throws Exception {
        AuthenticatorInfo a = authenticator("0012#0001", "k1", "k2");
        AuthenticatorInfo other = authenticator("0012#0001", "k3");
        AuthenticatorInfo banned = authenticator("0012#0009", "k2");
        AuthReq auth = new AuthReq();
        auth.parseMessage(request("Auth", "{\"accepted\":[[{\"userVerification\":2,\"keyIDs\":[\"k2\"]}]],"
                + "\"disallowed\":[{\"aaid\":[\"0012#0009\"]}]}"));
        auth.setAuthenticatorInfos(new AuthenticatorInfo[] {a, other, banned});

        AuthenticatorInfo[][] selected = auth.process(FACET, null);

        // Only a passes: other lacks k2 and banned is excluded by its AAID; a's key IDs are cut
        // from k1 and k2 down to the one the policy names.
        assertEquals(1, selected.length);
        assertArrayEquals(new AuthenticatorInfo[] {a}, selected[0]);
        assertArrayEquals(new String[] {"k2"}, a.getKeyID());
        assertNull(auth.getPolicy().getAAIDs());
    }

    @Test
    public void alternativeSetsKeepTheirOwnKeyIDs() throws Exception {
        AuthenticatorInfo a = authenticator("0012#0001", "k1", "k2");
        AuthReq auth = new AuthReq();
        auth.parseMessage(request("Auth", "{\"accepted\":[[{\"keyIDs\":[\"k1\"]}],[{\"keyIDs\":[\"k2\"]}]]}"));
        auth.setAuthenticatorInfos(new AuthenticatorInfo[] {a});

        AuthenticatorInfo[][] selected = auth.process(FACET, null);

        // a meets both sets, giving two rows whose entries report different key IDs, so narrowing
        // for one set does not change the other set's entry.
        assertEquals(2, selected.length);
        assertArrayEquals(new String[] {"k1"}, selected[0][0].getKeyID());
        assertArrayEquals(new String[] {"k2"}, selected[1][0].getKeyID());
    }
}
