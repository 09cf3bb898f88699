/*
 * Holds a major and minor version pair and prints it as "Version [major=1, minor=0]"; the
 * no-argument constructor leaves both fields at 0.
 */
package com.dream.magic.fido.authenticator.common.uaf.metadata;

public final class Version2 {
	private short major;
	private short minor;


	public Version2()
	{
	}

	// The arguments are ignored; the version is always 1.0.
	public Version2( short major, short minor) {
		this.major = 1;
		this.minor = 0;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Version [major=");
		sb.append(this.major);
		sb.append(", minor=");
		sb.append(this.minor);
		sb.append("]");
		return sb.toString();
	}
	

	
}
