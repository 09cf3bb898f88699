/*
 * An ASMResponse that adds an AuthenticateOut under the key responseData, so one JSON object holds
 * the status code, the extensions and the result.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateResponse extends ASMResponse {

	public static AuthenticateResponse fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateResponse authenticateResponse=null;

		try {
			// Parse errors become a plain Exception with a fixed message; null or empty input
			// returns null.
			authenticateResponse = gson.fromJson(jsonString, AuthenticateResponse.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return authenticateResponse;
	}

	/**
	 * Stays null when the JSON has no responseData, and toJSON then leaves it out.
	 */
	private AuthenticateOut responseData;
	
	public AuthenticateOut getResponseData() {
		return responseData;
	}

	public void setResponseData(AuthenticateOut responseData) {
		this.responseData = responseData;
	}
	
	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
	
	@Override
	public String toString() {
		return "AuthenticateResponse [" + super.toString() + ", responseData="
				+ responseData + "]";
	}
	
	
}
