/*
 * Result of an authenticate operation, held as two strings, the assertion and its scheme, and
 * converted to and from JSON by Gson.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateOut {

	public static AuthenticateOut fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateOut authenticateOut=null;

		try {
			// Parse errors become a plain Exception with a fixed message; null or empty input
			// returns null.
			authenticateOut = gson.fromJson(jsonString, AuthenticateOut.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return authenticateOut;
	}
	/**
	 * Both fields stay null until they are set or read from JSON, and toJSON leaves null fields
	 * out, so a fresh object serializes to {}.
	 */
	private String assertion;
	private String assertionScheme;
	
	public String getAssertion() {
		return assertion;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	
	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		return "AuthenticateOut [assertion=" + assertion
				+ ", assertionScheme=" + assertionScheme + "]";
	}
	
	
}
