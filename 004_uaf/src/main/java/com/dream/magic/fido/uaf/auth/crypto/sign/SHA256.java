/*
 * Wraps one MessageDigest for SHA-256. init resets it and update adds data; either doFinal returns
 * the 32-byte hash of everything added since the last reset.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//#################################################################################################
//# Class Name : SHA256
//# Description : SHA-256 Digest (java.security.MessageDigest)
//#################################################################################################
public class SHA256 extends Digest {
	private final MessageDigest md;

	public SHA256() {
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must support SHA-256, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void init() {
		md.reset();
	}

	@Override
	public void update(byte[] data) throws AlgorithmException {
		md.update(data);
	}

	@Override
	public byte[] doFinal(byte[] data) throws AlgorithmException {
		// MessageDigest.digest(data) hashes data after earlier updates and then resets, so no init
		// is needed before reuse.
		return md.digest(data);
	}

	@Override
	public byte[] doFinal() {
		return md.digest();
	}

	@Override
	public int getLength() {
		return 32;
	}
}
