/*
 * Arguments of a Deregister request, filled by Gson from the request's args member.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class DeregisterIn {
	private String appID;
	private String keyID;

	public String getAppID() {
		return appID;
	}

	public String getKeyID() {
		return keyID;
	}
}
