/*
 * Parses a GetRegistrations request from JSON with Gson; the constructor presets its type.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GetRegistrationsRequest extends ASMRequest {

	public static GetRegistrationsRequest fromJSON(String jsonString) throws Exception {
		try {
			// Gson calls the no-argument constructor, so the type is set before the JSON members
			// are applied.
			return new Gson().fromJson(jsonString, GetRegistrationsRequest.class);
		} catch (JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public GetRegistrationsRequest() {
		setRequestType("GetRegistrations");
	}
}
