/*
 * A factory and forwarding wrapper for digests. getInstance accepts a name whose part before any
 * "/" is SHA256 in any case, stores a new SHA256 in a static field and returns it. The other
 * methods forward to that field, which is shared by all Digest objects, so getInstance must run
 * before any of them.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

//#################################################################################################
//# Class Name : Digest
//# Description : MalgoDigest
//#################################################################################################
public class Digest {
	private static Digest delegate = null;

	public static Digest getInstance(String name) throws AlgorithmException {
		final String[] buffer = name.split("/");
		if (buffer[0].equalsIgnoreCase("SHA256")) {
			delegate = new SHA256();
			return delegate;
		} else {
			throw new AlgorithmException("not support algorithm");
		}
	}

	public void init() {
		delegate.init();
	};

	public void update(byte[] data) throws AlgorithmException {
		delegate.update(data);
	};

	/**
	 * Feeds data as a last update, so doFinal(x) equals update(x) followed by doFinal().
	 */
	public byte[] doFinal(byte[] data) throws AlgorithmException {
		delegate.update(data);
		return delegate.doFinal();
	};

	public byte[] doFinal() {
		return delegate.doFinal();
	};

	public int getLength() {
		return delegate.getLength();
	};
}
