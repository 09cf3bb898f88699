/*
 * Decodes Base64 text into a buffer that the caller has sized. Each 6-bit alphabet value is
 * shifted into a running bit string, and three bytes are written after every fourth character,
 * with the rest written at the end. outputLength tells the caller how many bytes of the buffer are
 * valid.
 */
package com.dream.magic.fido.uaf.util;

/**
 * Base64 decoder behind Base64.decode. Flag 8 selects the URL-safe alphabet. Whitespace is
 * skipped and padding is optional; any other character outside the alphabet fails.
 */
class Decoder extends Coder {
    private final String alphabet;

    Decoder(int flags, byte[] out) {
        output = out;
        alphabet = (flags & 8) == 0 ? Encoder.STANDARD : Encoder.URL_SAFE;
    }

    public boolean process(byte[] input, int offset, int len, boolean finish) {
        int op = 0;
        int bits = 0;
        int count = 0;
        boolean padded = false;
        for (int i = offset; i < offset + len; i++) {
            int c = input[i] & 0xff;
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
            if (c == '=') {
                padded = true;
                continue;
            }
            int d = alphabet.indexOf(c);
            // Any alphabet character that comes after an '=' makes the input invalid.
            if (d < 0 || padded) return false;
            bits = (bits << 6) | d;
            if (++count % 4 == 0) {
                output[op++] = (byte) (bits >> 16);
                output[op++] = (byte) (bits >> 8);
                output[op++] = (byte) bits;
                bits = 0;
            }
        }
        // One leftover character holds only 6 bits, too few for a byte, so the input fails. Two
        // leftover characters give one byte and three give two, and the spare low bits are
        // dropped. For "QQ", both values are 16, bits is 1040, and 1040 >> 4 = 65.
        switch (count % 4) {
            case 1:
                return false;
            case 2:
                output[op++] = (byte) (bits >> 4);
                break;
            case 3:
                output[op++] = (byte) (bits >> 10);
                output[op++] = (byte) (bits >> 2);
                break;
        }
        outputLength = op;
        return true;
    }
}
