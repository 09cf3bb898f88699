/*
 * Parses an OpenSettings request from JSON with Gson; the constructor presets the type
 * "OpenSettings".
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class OpenSettingsRequest extends ASMRequest {

	public static OpenSettingsRequest fromJSON(String jsonString) throws Exception {
		try {
			return new Gson().fromJson(jsonString, OpenSettingsRequest.class);
		} catch (JsonSyntaxException jse) {
			// A syntax error becomes a plain Exception with a Korean message.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public OpenSettingsRequest() {
		setRequestType("OpenSettings");
	}
}
