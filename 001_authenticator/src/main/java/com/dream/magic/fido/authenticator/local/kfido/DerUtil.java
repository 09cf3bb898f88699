package com.dream.magic.fido.authenticator.local.kfido;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Minimal ASN.1 DER helpers for building CMS attributes and re-assembling SignedData byte for byte.
 * Only single-byte tags and definite lengths are handled.
 */
public class DerUtil {

    /** tag, DER length, content. */
    public static byte[] wrapTag(byte[] content, byte tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(content, 0, len);
        return out.toByteArray();
    }

    public static byte[] wrapSequence(byte[] content) {
        return wrapTag(content, (byte) 0x30);
    }

    public static byte[] wrapSet(byte[] content) {
        return wrapTag(content, (byte) 0x31);
    }

    /** The SEQUENCE around an attribute's type and values. */
    public static byte[] derEncode(byte[] content) {
        return wrapSequence(content);
    }

    /** The SET around an attribute's values. */
    public static byte[] wrapWithLength(byte[] content) {
        return wrapSet(content);
    }

    /** OCTET STRING. */
    public static byte[] encodeBytes(byte[] value) {
        return wrapTag(value, (byte) 0x04);
    }

    /** OBJECT IDENTIFIER from its dotted form. */
    public static byte[] encodeOid(String oid) throws IOException {
        return new ASN1ObjectIdentifier(oid).getEncoded();
    }

    /** An attribute type: the dotted string as OBJECT IDENTIFIER. */
    public static byte[] encodeString(String type) throws IOException {
        return encodeOid(type);
    }

    /** The complete child TLVs of a SEQUENCE, copied unchanged. */
    public static byte[][] splitSequence(byte[] sequence) throws IOException {
        return split(sequence, 0x30);
    }

    /** The complete child TLVs of a SET, copied unchanged. */
    public static byte[][] splitSet(byte[] set) throws IOException {
        return split(set, 0x31);
    }

    private static byte[][] split(byte[] tlv, int tag) throws IOException {
        if (tlv == null || tlv.length < 2 || (tlv[0] & 0xff) != tag) {
            throw new IOException("expected tag " + Integer.toHexString(tag));
        }
        int[] outer = header(tlv, 0);
        List<byte[]> parts = new ArrayList<byte[]>();
        int pos = outer[0];
        while (pos < outer[0] + outer[1]) {
            int[] h = header(tlv, pos);
            parts.add(Arrays.copyOfRange(tlv, pos, h[0] + h[1]));
            pos = h[0] + h[1];
        }
        return parts.toArray(new byte[0][]);
    }

    /** Start and length of the content of the TLV at pos. */
    private static int[] header(byte[] b, int pos) throws IOException {
        if (pos + 2 > b.length) {
            throw new IOException("truncated DER");
        }
        int len = b[pos + 1] & 0xff;
        int start = pos + 2;
        if (len == 0x80 || len > 0x84) {
            throw new IOException("unsupported DER length");
        } else if (len > 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n && start < b.length; i++) {
                len = (len << 8) | (b[start++] & 0xff);
            }
        }
        if (len < 0 || start + len > b.length) {
            throw new IOException("truncated DER");
        }
        return new int[]{start, len};
    }
}
