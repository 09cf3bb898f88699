/*
 * Encodes one valid authentication assertion. AuthAssertionDecoder then gets a copy with a changed
 * tag and one with an overlong outer length, and RegAssertionDecoder gets the intact TLV; each
 * decode must throw AuthException.
 */
package com.dream.magic.fido.uaf.auth.assertion;

import static org.junit.Assert.fail;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;

import org.junit.Test;

/** Assertion TLVs as RegisterCmdResp / SignCmdResp parse them: corrupt ones are refused. */
public class AssertionTlvTest {
    private static final short RSASSA_PSS_RAW = 3;
    private static final byte[] AAID = "0012#0001".getBytes();

    @Test
    public void corruptAssertionsRejected() throws Exception {
        AuthAssertion auth = new AuthAssertion();
        auth.setAAID(AAID);
        auth.setAuthenticatorVersion((short) 1);
        auth.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
        auth.setSignatureAlgAndEncoding(RSASSA_PSS_RAW);
        // The fields are zero-filled and of fixed size: a 20-byte nonce, a 32-byte challenge and
        // key ID, and a 256-byte signature; the decoders only check the structure.
        auth.setAuthnrNonce(new byte[20]);
        auth.setFinalChallenge(new byte[32]);
        auth.setKeyId(new byte[32]);
        auth.setSignCounter(1);
        auth.setSignature(new byte[256]);
        byte[] tlv = auth.encode();

        byte[] wrongTag = tlv.clone();
        // UAF TLV tags and lengths are 16-bit little-endian, so byte 0 is the low byte of the
        // outer tag, and flipping its lowest bit gives a different tag.
        wrongTag[0] ^= 1;
        assertRejected(wrongTag);
        byte[] longer = tlv.clone();
        longer[2]++; // outer length one byte more than the elements hold
        assertRejected(longer);
        try {
            // The intact TLV carries the authentication tag, which the registration decoder must
            // not accept.
            new RegAssertionDecoder().decode(tlv);
            fail("an authentication assertion decoded as a registration");
        } catch (AuthException expected) {
        }
    }

    private static void assertRejected(byte[] tlv) {
        try {
            new AuthAssertionDecoder().decode(tlv);
            fail("corrupt TLV decoded");
        } catch (AuthException expected) {
        }
    }
}
