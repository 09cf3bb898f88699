/*
 * Arguments of a Register request filled by Gson. The boxed Short leaves attestationType null when
 * the JSON omits it.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class RegisterIn {
	private String appID;
	private String username;
	private String finalChallenge;
	private Short attestationType;

	public String getAppID() {
		return appID;
	}

	public String getUsername() {
		return username;
	}

	public String getFinalChallenge() {
		return finalChallenge;
	}

	public Short getAttestationType() {
		return attestationType;
	}
}
