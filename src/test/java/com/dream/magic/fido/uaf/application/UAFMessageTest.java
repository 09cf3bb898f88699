/*
 * Builds UAF request messages that each break one rule, wraps each in a UAFMessage envelope, and
 * requires validation to refuse it with status -12.
 */
package com.dream.magic.fido.uaf.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dream.magic.fido.uaf.exception.UAFException;

import org.junit.Test;

/** As 002's UAFProcessor checks an incoming message: fromJSON, then checkValidation. */
public class UAFMessageTest {
    private static String message(String op, String challenge) {
        // Builds a one-element array with header version 1.0, op, appID, challenge, username and
        // an accepted-AAID policy; only op and challenge vary between cases.
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":\"https://rp.example/facets\"},"
                + "\"challenge\":\"" + challenge + "\",\"username\":\"alice\",\"policy\":{\"accepted\":[[{\"aaid\":[\"0012#0001\"]}]]}}]";
        UAFMessage msg = new UAFMessage();
        msg.setUafProtocolMessage(request);
        // toJSON gives the envelope form that fromJSON parses back.
        return msg.toJSON();
    }

    @Test
    public void malformedMessagesRejected() throws Exception {
        expectRejected(message("Reg", "short")); // challenge under 8 characters
        expectRejected(message("Auth", "not base64url!!"));
        // This challenge is long and base64url, so only the op name is left to refuse.
        expectRejected(message("Sign", "H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo"));
    }

    private static void expectRejected(String json) throws Exception {
        try {
            UAFMessage.fromJSON(json).checkValidation();
            fail("accepted " + json);
        } catch (UAFException e) {
            // Every rejection must carry this same status code; a UAFException with another code
            // fails.
            assertEquals(-12, e.getStatusCode());
        }
    }
}
