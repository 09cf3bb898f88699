/*
 * Converts between bytes and Base64 text by sizing an output buffer, handing the whole input to a
 * Decoder or Encoder in one final process call, and returning the buffer that coder filled.
 * Decoding reports failure as IllegalArgumentException, while encoding works out the exact output
 * size in advance from the padding and newline flags the Encoder exposes.
 */
package com.dream.magic.fido.uaf.util;

import java.io.UnsupportedEncodingException;

public class Base64 {
    private static boolean assertionsDisabled = (!Base64.class.desiredAssertionStatus());

    public static byte[] decode(byte[] input, int flags) {
        // Four characters carry three bytes, so this size is an upper bound. An 8-character input
        // gets a 6-byte buffer, which is trimmed below when the decoder writes fewer bytes.
        Decoder decoder = new Decoder(flags, new byte[((input.length * 3) / 4)]);
        if (decoder.process(input, 0, input.length, true)) {
            if (decoder.outputLength == decoder.output.length) {
                return decoder.output;
            }
            byte[] temp = new byte[decoder.outputLength];
            System.arraycopy(decoder.output, 0, temp, 0, decoder.outputLength);
            return temp;
        }
        throw new IllegalArgumentException("bad base-64");
    }

    public static byte[] decode(String str, int flags) {
        return decode(str.getBytes(), flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        Encoder encoder = new Encoder(flags, null);
        // Each full 3-byte group becomes 4 characters. For 10 input bytes that is 12, plus 4 with
        // padding (16 in all) or plus 2 without padding (14) for the leftover byte.
        int output_len = (input.length / 3) * 4;
        if (encoder.do_padding) {
            if (input.length % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (input.length % 3) {
                case 1:
                    output_len += 2;
                    break;
                case 2:
                    output_len += 3;
                    break;
            }
        }
        if (encoder.do_newline && input.length > 0) {
            // One line break is added per started block of 57 input bytes, taking two bytes when
            // CR is added. So 10 bytes need one break and 120 bytes need three.
            output_len += (((input.length - 1) / 57) + 1) * (encoder.do_cr ? 2 : 1);
        }
        encoder.output = new byte[output_len];
        encoder.process(input, 0, input.length, true);
        // The size check only runs when assertions are enabled.
        if (assertionsDisabled || encoder.outputLength == output_len) {
            return encoder.output;
        }
        throw new AssertionError();
    }

    public static String encodeToString(byte[] input, int flags) {
        try {
            return new String(encode(input, flags), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private Base64() {
    }
}
