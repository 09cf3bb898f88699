/*
 * Base response message that Gson maps to and from JSON. It carries a status code and optional
 * extensions, and subclasses add the response payload.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class ASMResponse {

	public static ASMResponse fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ASMResponse asmResponse=null;

		try {
			// A parse error becomes a plain Exception with a fixed message; null or empty input
			// returns null.
			asmResponse = gson.fromJson(jsonString, ASMResponse.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return asmResponse;
	}
	
	/**
	 * Primitive, so it reads 0 when the JSON has no statusCode, and toJSON always writes it.
	 */
	private short 		statusCode;
	private Extension[] exts;
	
	
	public Extension[] getExts() {
		return exts;
	}
	
	public short getStatusCode() {
		return statusCode;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public void setStatusCode(short statusCode) {
		this.statusCode = statusCode;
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
		return "ASMResponse [statusCode=" + statusCode + ", exts="
				+ Arrays.toString(exts) + "]";
	}
	
	
	
}
