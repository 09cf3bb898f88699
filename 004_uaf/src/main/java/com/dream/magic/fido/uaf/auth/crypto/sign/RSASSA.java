/*
 * Signs and verifies with RSA, either PSS-encoded or PKCS#1 v1.5 with a DigestInfo prefix; an
 * RSA_PKCS object holds the key and supplies the mask function and padding check. The call order
 * is initSign or initVerify, which load the key and restart the digest, then update calls, then
 * sign or verify. update refuses to run before init. sign clears the flag, as does verify when it
 * reaches its end. In PSS mode the salt is always as long as the digest.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

//#################################################################################################
//# Class Name : RSASSA
//# Description : RSASSA Algorithm Implementation
//#################################################################################################

public class RSASSA extends Signature {
	/**
	 * is_PSS chooses the encoding of both sign and verify: PSS, or PKCS#1 v1.5 when false.
	 */
	private RSA_PKCS rsa;
	/**
	 * Prefix placed before a SHA-256 hash in the v1.5 block; its 19-byte length sets tLen in sign
	 * and is compared in verify.
	 */
	private static byte[] sha256DigestInfo;
	/**
	 * Set only in verify, and stays 0 unless the digest is a SHA256.
	 */
	private int digestInfoLength = 0;
	/**
	 * Final byte of every PSS block, written by sign and checked first by verify.
	 */
	private byte trailer = (byte) 0xBC;
	private Digest digest = null;
	private Random random;
	private boolean initialized = false;
	private boolean pss = false;

	public RSASSA(Digest Digest, boolean is_PSS) {
		digest = Digest;
		rsa = new RSA_PKCS(digest);
		random = new SecureRandom();
		pss = is_PSS;
	}

	static {
		byte[] sha1DigestInfo = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b,
				0x0E, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
		sha256DigestInfo = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09,
				0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01,
				0x05, 0x00, 0x04, 0x20 };
	}

	@Override
	public final void initSign(byte[] key) throws AlgorithmException {
		try {
			rsa.setPrivateKey(key, 2);
		} catch (Exception ex) {
			throw new AlgorithmException("Invalid PrivateKey");
		}

		digest.init();
		initialized = true;
	}

	@Override
	public final void initVerify(byte[] key) throws AlgorithmException {
		try {
			rsa.setPublicKey(key);
		} catch (Exception ex) {
			throw new AlgorithmException("Invalid PublicKey");
		}

		digest.init();
		initialized = true;
	}

	@Override
	public final void update(byte[] data) throws AlgorithmException {
		if (initialized == false) {
			throw new AlgorithmException("RSA-Signature is not initialized.");
		}

		digest.update(data);
	}

	@Override
	public byte[] sign() throws AlgorithmException {
		int i;
		int hLen = digest.getLength();
		int sLen = digest.getLength();
		byte[] saltBuf = new byte[sLen];
		byte[] m1Buf;

		// The block is as long as the modulus and starts all zero, so bytes that neither branch
		// writes, such as the 0x00 separators, stay zero.
		byte[] emBuf = new byte[rsa.nModLength];
		if (!pss) {
			// PKCS#1 v1.5: 00 01 FF..FF 00 || DigestInfo || hash, the block the PKCS1 verify path reads.
			byte[] hash = digest.doFinal();
			int infoLength = (digest instanceof SHA256) ? sha256DigestInfo.length : 0;
			int tLen = infoLength + hash.length;
			emBuf[1] = 1;
			// With a 256-byte modulus and SHA-256, tLen = 19 + 32 = 51: bytes 2..203 become 0xFF,
			// byte 204 stays 0x00, the prefix fills 205..223 and the hash fills 224..255.
			for (i = 2; i < emBuf.length - tLen - 1; i++) {
				emBuf[i] = (byte) 0xFF;
			}
			System.arraycopy(sha256DigestInfo, 0, emBuf, emBuf.length - tLen, infoLength);
			System.arraycopy(hash, 0, emBuf, emBuf.length - hash.length, hash.length);
		} else {
			// For a 256-byte modulus msBits is 2047 and emLen is 256, so emLen always equals the
			// modulus length.
			int msBits = (rsa.nModLength << 3) - 1;
			int emLen = (msBits + 7) / 8;

			if (emLen < (hLen + sLen + 2)) {
				throw new AlgorithmException("encoding error");
			}

			rsa.lHash = digest.doFinal();
			// M' is 8 zero bytes, then the message hash, then the salt: 72 bytes for a 32-byte
			// digest.
			m1Buf = new byte[8 + hLen + sLen];

			if (sLen != 0) {
				random.nextBytes(saltBuf);
				System.arraycopy(saltBuf, 0, m1Buf, m1Buf.length - sLen, sLen);
			}

			System.arraycopy(rsa.lHash, 0, m1Buf, m1Buf.length - hLen - sLen, hLen);
			digest.init();
			digest.update(m1Buf);
			byte[] Hash = digest.doFinal();

			// DB is zero padding, then 0x01, then the salt. With 256 bytes and a 32-byte hash and
			// salt, the 0x01 sits at index 190 and the salt at 191..222.
			emBuf[emLen - sLen - 1 - hLen - 1] = 1;
			System.arraycopy(saltBuf, 0, emBuf, emBuf.length - sLen - hLen - 1,
					sLen);

			// Step 9. Make DBMask.
			final byte[] dbBuf = rsa.maskGeneratorFunction1(Hash, 0, Hash.length,
					emBuf.length - hLen - 1);

			// Step 10 . DB XOR DBMask
			for (i = 0; i != dbBuf.length; i++) {
				emBuf[i] ^= dbBuf[i];
			}

			// Step 11. Clear the leftmost bits beyond msBits
			emBuf[0] &= 0xFF >> ((emBuf.length << 3) - msBits);

			// H fills the unmasked bytes between DB and the trailer, 223..254 for a 256-byte
			// block.
			System.arraycopy(Hash, 0, emBuf, emBuf.length - hLen - 1, hLen);
			emBuf[emBuf.length - 1] = trailer;
		}

		final BigInteger bnSign = new BigInteger(1, emBuf);
		byte[] baSign;
		if (rsa.bnExponent1 != null) {
			BigInteger m1 = rsa.privateOperation(bnSign);
			baSign = m1.toByteArray();
		} else {
			baSign = bnSign.modPow(rsa.bnPrivateExponent, rsa.bnModulus)
					.toByteArray();
		}

		final byte[] retBuf = new byte[rsa.nModLength];
		// toByteArray is minimal and signed, so a short result is left-padded with zeros, and a
		// 257-byte result carrying a 0x00 sign byte loses that first byte.
		if (baSign.length <= rsa.nModLength) {
			System.arraycopy(baSign, 0, retBuf, retBuf.length - baSign.length,
					baSign.length);
		} else {
			System.arraycopy(baSign, 1, retBuf, 0, baSign.length - 1);
		}

		initialized = false;
		return retBuf;
	}

	@Override
	public boolean verify(byte[] signature) throws AlgorithmException {
		boolean wRet = true;

		if (pss == false) // PKCS1 (DigestInfo 해석)
		{
			if (signature.length > rsa.nModLength) {
				throw new AlgorithmException("Ciphertext too long");
			}

		    final BigInteger bnCrypto = new BigInteger(1, signature);
			final byte[] baPlain = bnCrypto.modPow(rsa.bnPublicExponent, rsa.bnModulus).toByteArray();
			// The unpadded data must be DigestInfo followed by the hash, which the length test
			// below requires.
			final byte[] uncryptData = rsa.checkPkcs1pad(baPlain,(byte) 0x01);
			final byte[] hash = digest.doFinal();

			if (digest instanceof SHA256) {
				digestInfoLength = sha256DigestInfo.length;
			} 

			// A length mismatch fails at once; otherwise each loop sets wRet false at its first
			// differing byte.
			if ((hash.length + digestInfoLength) == uncryptData.length) 
			{
				for (int i = 0; i < digestInfoLength; i++) {
					if (uncryptData[i] != sha256DigestInfo[i]) {
						wRet = false;
						break;
					}
				}
				for (int i = 0; i < digest.getLength(); i++) 
				{
					if (uncryptData[i + digestInfoLength] != hash[i]) {
						wRet = false;
						break;
					}
				}
			} else {
				wRet = false;
			}
		} else // PSS
		{

			final int hLen = digest.getLength();
			final int sLen = digest.getLength();
			final byte[] emBuf = new byte[rsa.nModLength];
			final int msBits = (rsa.nModLength << 3) - 1;
			final int emLen = (msBits + 7) / 8;

			if (emLen < (hLen + sLen + 2)) {
				return false;
			}

			rsa.lHash = digest.doFinal();
			final byte[] m1Buf = new byte[8 + hLen + sLen];

			final BigInteger bnCrypto = new BigInteger(1, signature);
			byte[] buf = bnCrypto.modPow(rsa.bnPublicExponent, rsa.bnModulus).toByteArray();

			int start = 0;
			int length = buf.length;

			// Leading zero bytes are skipped and the rest is right-aligned, restoring the
			// fixed-length block that sign produced.
			while (start < buf.length && buf[start] == 0) {
				start++;
				length--;
			}

			if (rsa.nModLength >= length) {
				System.arraycopy(buf, start, emBuf, rsa.nModLength - length, length);
			} else {
				System.arraycopy(buf, 0, emBuf, 0, length);
			}

			if (emBuf[emBuf.length - 1] != trailer)
				return false;

			// The mask is regenerated from H, read from the hLen bytes before the trailer, and
			// XORed over DB to recover the padding, the 0x01 and the salt.
			final byte[] dbMask = rsa.maskGeneratorFunction1(emBuf, emBuf.length - hLen - 1, hLen, emBuf.length - hLen - 1);
			for (int i = 0; i != dbMask.length; i++) {
				emBuf[i] ^= dbMask[i];
			}
			// emBuf.length*8 - msBits is always 1, so 0x7F clears the same top bit that sign
			// cleared.
			emBuf[0] &= 0xFF >> ((emBuf.length << 3) - msBits);
			// Indexes 0..189 (for a 256-byte block with 32-byte hash and salt) must be zero, and
			// index 190 must be 0x01.
			for (int i = 0; i != emBuf.length - hLen - sLen - 2; i++) {
				if (emBuf[i] != 0x00)
					return false;
			}
			if (emBuf[emBuf.length - hLen - sLen - 2] != 0x01)
				return false;

			// M' is rebuilt from this message's hash and the recovered salt, hashed, and compared
			// with the H stored in the block.
			System.arraycopy(rsa.lHash, 0, m1Buf, m1Buf.length - hLen - sLen,rsa.lHash.length);// mHash
			System.arraycopy(emBuf, emBuf.length - sLen - hLen - 1, m1Buf, m1Buf.length - sLen, sLen);// salt
			digest.init();
			digest.update(m1Buf);
			final byte[] curHash = digest.doFinal();

			for (int i = emBuf.length - hLen - 1, j = curHash.length - hLen; j != curHash.length; i++, j++) {
				if ((emBuf[i] ^ curHash[j]) != 0)
					return false;
			}
		}

		initialized = false;
		return wRet;
	}
}
