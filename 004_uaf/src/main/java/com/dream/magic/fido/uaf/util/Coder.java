/*
 * Declares an output byte buffer and a count of bytes written into it, as public fields for
 * subclasses to fill.
 */
package com.dream.magic.fido.uaf.util;

abstract class Coder {
    public byte[] output;
    public int outputLength;

    Coder() {
    }
}
