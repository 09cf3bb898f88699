/*
 * Checks Base64URLHelper against the JDK's unpadded URL-safe Base64, and checks that malformed
 * text is rejected with IllegalArgumentException.
 */
package com.dream.magic.fido.uaf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class Base64URLHelperTest {
    @Test
    public void matchesJdkUrlCodingForEveryTailLength() {
        Random random = new Random(1);
        // Lengths 0 to 69 cover each remainder of 0, 1 or 2 bytes mod 3 many times; the fixed seed
        // keeps the data the same on each run.
        for (int len = 0; len < 70; len++) {
            byte[] data = new byte[len];
            random.nextBytes(data);
            String text = Base64URLHelper.encodeToString(data);
            assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(data), text);
            assertFalse(text.contains("\n"));
            assertArrayEquals(data, Base64URLHelper.decode(text));
            // decode must also accept the padded form.
            assertArrayEquals(data, Base64URLHelper.decode(Base64.getUrlEncoder().encodeToString(data)));
        }
    }

    @Test
    public void badTextRejected() {
        // '+' and '/' lie outside the URL alphabet, five characters leave an impossible
        // one-character tail, and '=' appears mid-text.
        for (String bad : new String[] {"ab+/", "abcde", "ab=c"}) {
            try {
                Base64URLHelper.decode(bad);
                fail("decoded " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
