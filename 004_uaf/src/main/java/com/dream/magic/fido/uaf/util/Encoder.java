/*
 * Encodes bytes as Base64 into a buffer that the caller must size exactly, as Base64.encode does.
 * Each group of three bytes is read as one 24-bit value and written as four 6-bit characters, with
 * fewer characters for a short last group.
 */
package com.dream.magic.fido.uaf.util;

/**
 * Base64 encoder behind Base64.encode. Flags: 1 no padding, 2 no line breaks, 4 CRLF line breaks,
 * 8 URL-safe alphabet.
 */
class Encoder extends Coder {
    /**
     * Both strings are indexed by 6-bit value, and Decoder maps characters back with the same
     * strings.
     */
    static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static final String URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /** 19 groups of 4 characters make a 76-character line. */
    private static final int LINE_GROUPS = 19;

    public final boolean do_padding;
    public final boolean do_newline;
    public final boolean do_cr;
    private final String alphabet;

    Encoder(int flags, byte[] out) {
        output = out;
        do_padding = (flags & 1) == 0;
        do_newline = (flags & 2) == 0;
        do_cr = (flags & 4) != 0;
        alphabet = (flags & 8) == 0 ? STANDARD : URL_SAFE;
    }

    public boolean process(byte[] input, int offset, int len, boolean finish) {
        int op = 0;
        int groups = 0;
        int end = offset + len;
        for (int i = offset; i < end; i += 3) {
            int n = Math.min(3, end - i);
            int v = (input[i] & 0xff) << 16;
            if (n > 1) v |= (input[i + 1] & 0xff) << 8;
            if (n > 2) v |= input[i + 2] & 0xff;
            for (int k = 0; k < 4; k++) {
                // n bytes carry enough bits for n + 1 characters. One byte gives two characters,
                // followed by two '=' when padding is on.
                if (k <= n) {
                    output[op++] = (byte) alphabet.charAt((v >> (18 - 6 * k)) & 0x3f);
                } else if (do_padding) {
                    output[op++] = '=';
                }
            }
            // A break follows every 19th group and also the last group, so with breaks on the text
            // ends in a newline. 57 bytes give one break and 100 bytes give two.
            if (do_newline && (++groups == LINE_GROUPS || i + 3 >= end)) {
                if (do_cr) output[op++] = '\r';
                output[op++] = '\n';
                groups = 0;
            }
        }
        outputLength = op;
        return true;
    }
}
