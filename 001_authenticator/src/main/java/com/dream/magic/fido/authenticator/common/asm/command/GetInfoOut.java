/*
 * Output of GetInfo, the authenticator array serialized by Gson under its capitalised field name.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class GetInfoOut {
	private AuthenticatorInfo[] Authenticators;

	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}

	public void setAuthenticators(AuthenticatorInfo[] authenticators) {
		Authenticators = authenticators;
	}
}
