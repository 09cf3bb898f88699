/*
 * Converts between byte values and their DER form: setOctetString wraps bytes as a DER OCTET
 * STRING, and each get method parses one complete element with BouncyCastle and returns its
 * content. getSequence returns each element of a SEQUENCE as its own DER bytes, so its output can
 * go straight into the other get methods. The class keeps no state.
 */
package com.dream.magic.fido.uaf.util;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

import java.io.IOException;
import java.math.BigInteger;

/**
 * DER helpers over BouncyCastle's ASN.1 classes. Each get method takes one whole DER TLV.
 */
public class ASN1Util {
	/**
	 * Dotted form of the rsaEncryption object identifier, the same form as the string
	 * getObjectIdentifier returns.
	 */
	public static final String id_rsaEncryption = "1.2.840.113549.1.1.1";

	public static byte[] setOctetString(byte[] data) throws IOException {
		return new DEROctetString(data).getEncoded(ASN1Encoding.DER);
	}

	public static byte[] getOctetString(byte[] der) throws IOException {
		return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(der)).getOctets();
	}

	/** Returns the whole DER TLV of each element of the SEQUENCE. */
	public static byte[][] getSequence(byte[] der) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
		byte[][] out = new byte[seq.size()][];
		for (int i = 0; i < out.length; i++) {
			// Re-encoding keeps each element whole, so SEQUENCE { OID, BIT STRING } becomes two
			// arrays, one for getObjectIdentifier and one for getBitString.
			out[i] = seq.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER);
		}
		return out;
	}

	public static String getObjectIdentifier(byte[] der) throws IOException {
		return ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(der)).getId();
	}

	/** Returns the BIT STRING content without the unused-bits byte. */
	public static byte[] getBitString(byte[] der) throws IOException {
		return ASN1BitString.getInstance(ASN1Primitive.fromByteArray(der)).getOctets();
	}

	public static BigInteger getInteger(byte[] der) throws IOException {
		// getValue reads the content as signed two's complement, so the encoding 02 01 FF gives
		// -1.
		return ASN1Integer.getInstance(ASN1Primitive.fromByteArray(der)).getValue();
	}
}
