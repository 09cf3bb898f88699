/*
 * Parses a Deregister request from JSON with Gson into a request whose type is preset; its
 * arguments are read through getArgs.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DeregisterRequest extends ASMRequest {

	public static DeregisterRequest fromJSON(String jsonString) throws Exception {
		try {
			// Gson runs the no-argument constructor first, so the request type is preset. An empty
			// string gives null rather than throwing.
			return new Gson().fromJson(jsonString, DeregisterRequest.class);
		} catch (JsonSyntaxException jse) {
			// Only syntax errors are rewrapped, into a plain Exception with a Korean message.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public DeregisterRequest() {
		setRequestType("Deregister");
	}

	private DeregisterIn args;

	public DeregisterIn getArgs() {
		return args;
	}
}
