/*
 * Parses a Register request from JSON with Gson; the constructor presets its type, and the
 * arguments are read through getArgs.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class RegisterRequest extends ASMRequest {

	public static RegisterRequest fromJSON(String jsonString) throws Exception {
		try {
			return new Gson().fromJson(jsonString, RegisterRequest.class);
		} catch (JsonSyntaxException jse) {
			// Only JsonSyntaxException is caught and rethrown as a plain Exception with a Korean
			// message.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public RegisterRequest() {
		setRequestType("Register");
	}

	private RegisterIn args;

	public RegisterIn getArgs() {
		return args;
	}
}
