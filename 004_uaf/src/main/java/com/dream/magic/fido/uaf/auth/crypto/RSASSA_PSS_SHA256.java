/*
 * Static helpers convert RSA keys and signatures between DER, raw and JCA forms, and sign with
 * RSA-PSS over SHA-256. Keys are generated as 2048-bit pairs or rebuilt from PKCS#8 bytes or from
 * raw modulus-plus-exponent bytes. getRawPublicKey produces that raw layout from a DER public key,
 * and getPublicKeyfromRaw turns it back into a PublicKey. Signatures are wrapped into and
 * unwrapped from a DER octet string, and sign hands a private key's encoded bytes to RSASSA in PSS
 * mode. Most failures are printed and rethrown as AuthException; the two DER public-key parsers
 * throw IOException instead.
 */
package com.dream.magic.fido.uaf.auth.crypto;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.sign.RSASSA;
import com.dream.magic.fido.uaf.auth.crypto.sign.SHA256;
import com.dream.magic.fido.uaf.util.ASN1Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

//#################################################################################################
//# RSASSA-PSS-SHA256 Algorithm Class
//#################################################################################################
public class RSASSA_PSS_SHA256 {
	public static final String RSA_OID = "1.2.840.113549.1.1.1";

	// #############################################################
	// # 키 생성 메써드
	// #############################################################
	protected static KeyPair generateKeyPair() throws AuthException {
		KeyPairGenerator keyGen = null;

		// #############################################################
		// # 1. 키 생성
		// #############################################################
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
			// 2048 bits gives the 256-byte modulus and signature sizes that getDEREncodedSignature
			// and getPublicKeyfromRaw require.
			keyGen.initialize(2048, new SecureRandom());
			return keyGen.generateKeyPair();
		} catch (Exception ex) {
			// Any provider or initialisation failure is printed, then rethrown as an AuthException
			// carrying only a message.
			ex.printStackTrace();
			throw new AuthException("키 생성시 에러가 발생함");
		}//try
	}// KeyPair generateKeyPair()

	// #############################################################
	// # Raw Signature 값으로부터 DER 인코딩된 서명 생성
	// #############################################################
	public static byte[] getDEREncodedSignature(byte[] signature)
			throws AuthException {
		// #############################################################
		// # 0. RSA(2048bits) 키 사용
		// #############################################################
		if (signature == null || signature.length != 256)
			return null;

		// #############################################################
		// # 1. OctetString 세팅
		// #############################################################
		try {
			// Input that is not exactly 256 bytes got null above rather than an exception, so
			// callers must check for null; an IOException from ASN1Util becomes AuthException.
			return ASN1Util.setOctetString(signature);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AuthException("Raw 서명으로부터 DER 인코딩된 서명 생성시 에러 발생");
		}//try
	}// getDEREncodedSignature(byte[] signature)

	// #############################################################
	// # 공개키로부터 순수 키값 획득
	// #############################################################
	public static byte[] getDerPublicKey(byte[] derPublicKey)
			throws IOException {

		// #############################################################
		// # 0. DER 데이터 디코딩
		// #############################################################
		byte[][] output = null;
		// The outer SEQUENCE is expected to hold the algorithm SEQUENCE, whose first member is the
		// OID, at index 0 and the BIT STRING with the key at index 1.
		output = ASN1Util.getSequence(derPublicKey);

		// #############################################################
		// # 1. 알고리즘 식별자 디코딩
		// #############################################################
		byte[][] algId = ASN1Util.getSequence(output[0]);
		String algOid = ASN1Util.getObjectIdentifier(algId[0]);
		// #############################################################
		// # 2. RSA 알고리즘 여부 확인
		// #############################################################
		if (!algOid.equals(ASN1Util.id_rsaEncryption))
			throw new IOException(" public key algorithm is not RSA");

		// Returns the BIT STRING contents, which are themselves DER; getRawPublicKey goes on to
		// split them into modulus and exponent INTEGERs.
		return ASN1Util.getBitString(output[1]);

	}// byte[] getDerPublicKey(byte[] derPublicKey)

	// #############################################################
	// # DER 인코딩된 개인키의 바이트 배열로부터 PrivateKey 세팅
	// #############################################################
	public static PrivateKey getPrivateKey(byte[] encoded)
			throws AuthException {

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			PKCS8EncodedKeySpec PKCS8PrivateKey = new PKCS8EncodedKeySpec(
					encoded);

			// Null, malformed, non-PKCS#8 or non-RSA bytes all end in the catch and surface as
			// AuthException.
			return keyFactory.generatePrivate(PKCS8PrivateKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AuthException("인코딩된 개인키 바이트 배열로부터 개인키 생성시 에러가 발생함");
		}
	}// PrivateKey getPrivateKey(byte[] encoded)

	// #############################################################
	// # RAW 데이터로부터 PublicKey 객체 생성
	// #############################################################
	public static PublicKey getPublicKeyfromRaw(byte[] rawPublicKey)
			throws AuthException {

		// #############################################################
		// # 0. RSA(2048bits) 키 사용
		// #############################################################
		if (rawPublicKey == null || rawPublicKey.length < 257)
			throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");

		// #############################################################
		// # 1. RSA-2048 키를 Modulus와 Exponent로 나눔
		// #############################################################
		byte[] modulus = new byte[256];
		// At least 257 bytes guarantees a non-empty exponent. For example, 259 bytes split into a
		// 256-byte modulus and a 3-byte exponent such as 01 00 01.
		byte[] exponent = new byte[rawPublicKey.length - modulus.length];

		System.arraycopy(rawPublicKey, 0, modulus, 0, modulus.length);
		System.arraycopy(rawPublicKey, modulus.length, exponent, 0,
				exponent.length);

		// Signum 1 reads both values as unsigned big-endian, so a modulus with its top bit set is
		// not taken as negative.
		BigInteger modulusBigInt = new BigInteger(1, modulus);
		BigInteger exponentBigInt = new BigInteger(1, exponent);

		RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulusBigInt,
				exponentBigInt);
		try {
			KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");
			return rsaKeyFac.generatePublic(rsaKeySpec);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AuthException("Raw 바이트 배열로부터 공개키 생성시 에러가 발생함");
		}//try
	}// PublicKey getPublicKeyfromRaw(byte[] rawPublicKey)

	// #############################################################
	// # 순수 키값(Modulus + Exponent) 획득
	// #############################################################
	public static byte[] getRawPublicKey(byte[] derPublicKey)
			throws IOException {
		// #############################################################
		// # 0. DER 데이터 디코딩
		// #############################################################
		byte[][] output = null;
		// Same parsing and RSA check as getDerPublicKey; the BIT STRING contents are then read as
		// a SEQUENCE of modulus and exponent INTEGERs.
		output = ASN1Util.getSequence(derPublicKey);

		// #############################################################
		// # 1. 알고리즘 식별자 디코딩
		// #############################################################
		byte[][] algId = ASN1Util.getSequence(output[0]);
		String algOid = ASN1Util.getObjectIdentifier(algId[0]);

		// #############################################################
		// # 2. RSA 알고리즘 여부 확인
		// #############################################################
		BigInteger modulus;
		BigInteger expo;
		if (!algOid.equals(ASN1Util.id_rsaEncryption))
			throw new IOException(" public key algorithm is not RSA");

		// #############################################################
		// # 3. Modulus와 Exponent 획득
		// #############################################################

		byte[] bitString = ASN1Util.getBitString(output[1]);
		byte[][] tts = ASN1Util.getSequence(bitString);

		modulus = ASN1Util.getInteger(tts[0]);
		expo = ASN1Util.getInteger(tts[1]);

		// #############################################################
		// # modulus 부호부 제거
		// #############################################################
		byte[] rawModulus = modulus.toByteArray();
		// A 2048-bit modulus has its top bit set, so toByteArray prepends a 0x00 sign byte (257
		// bytes); dropping it gives the 256 bytes that getPublicKeyfromRaw reads.
		if (rawModulus[0] == 0) {
			rawModulus = new byte[modulus.toByteArray().length - 1];
			System.arraycopy(modulus.toByteArray(), 1, rawModulus, 0,
					rawModulus.length);
		}// if

		// #############################################################
		// # Raw 공개키 반환
		// #############################################################
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(rawModulus);
		// The exponent keeps its minimal form (3 bytes for 65537) and follows the modulus with no
		// length marker, so getPublicKeyfromRaw can split them only when the modulus came out at
		// exactly 256 bytes.
		stream.write(expo.toByteArray());
		return stream.toByteArray();
	}// byte[] getRawPublicKey(byte[] derPublicKey)

	// #############################################################
	// # DER 인코딩된 서명값으로부터 Raw 서명값 생성
	// #############################################################
	public static byte[] getRawSignature(byte[] derSignature)
			throws AuthException {
		try {
			// Inverse of getDEREncodedSignature, but with no 256-byte length check.
			return ASN1Util.getOctetString(derSignature);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new AuthException("DER인코딩된 서명 값으로부터 Raw 서명 값 생성 중 에러가 발생함");
		}
	}// byte[] getRawSignature(byte[] derSignature)

	public static byte[] sign(byte[] msg, PrivateKey privateKey)
			throws AuthException {
		try {
			// true selects PSS encoding.
			RSASSA rsassa = new RSASSA(new SHA256(), true);
			// The key travels as its encoded bytes, so a key RSA_PKCS cannot read fails in
			// initSign and ends up as AuthException.
			rsassa.initSign(privateKey.getEncoded());
			rsassa.update(msg);
			// The signature is as long as the modulus in bytes: 256 for keys from generateKeyPair.
			return rsassa.sign();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new AuthException("서명시 에러가 발생함");
		}
	}
}
