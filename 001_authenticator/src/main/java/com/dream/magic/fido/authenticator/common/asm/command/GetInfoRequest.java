/*
 * Parses a GetInfo request from JSON with Gson; the constructor presets the type "GetInfo".
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GetInfoRequest extends ASMRequest {

	public static GetInfoRequest fromJSON(String jsonString) throws Exception {
		try {
			return new Gson().fromJson(jsonString, GetInfoRequest.class);
		} catch (JsonSyntaxException jse) {
			// A syntax error becomes a plain Exception with a Korean message.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public GetInfoRequest() {
		setRequestType("GetInfo");
	}
}
