/*
 * Pairs a uafResponse JSON string with a context string, converts the pair to and from JSON with
 * GJson.gson, and reads the operation name out of the response text.
 */
package com.dream.magic.fido.uaf.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class SendUAFResponse {
	
	private String uafResponse;
	private String context;
	
	public String getContext() {
		return context;
	}
	public String getUafResponse() {
		return uafResponse;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	public void setUafResponse(String uafResponse) {
		this.uafResponse = uafResponse;
	}
	
	/**
	 * Parses uafResponse afresh on each call and expects a JSON array whose first object has a
	 * header object with an op string; for [{"header":{"op":"Reg"}}] it returns Reg.
	 */
	public String getOperation() {
		JsonParser parser = new JsonParser();
		JsonElement jsonCont = parser.parse(this.uafResponse);
		// An empty array throws IndexOutOfBoundsException, and a top-level object instead of an
		// array makes getAsJsonArray throw IllegalStateException.
		JsonElement uafElement = jsonCont.getAsJsonArray().get(0);
		JsonObject jsonUAFObj = uafElement.getAsJsonObject();
		JsonObject jsonHeaderObj = jsonUAFObj.getAsJsonObject("header");
		return jsonHeaderObj.get("op").getAsString();
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * 이 메소드는 FIDO 클라이언트의 SendUAFResponse 의 JSON 문자열로부터 SendUAFResponse 객체를 생성한다.
	 * @param jsonStr SendUAFResponse 의 JSON 문자열 
	 * @return SendUAFResponse 객체
	 * @throws Exception JSON 문자열에 오류가 있다면 발생 
	 */
	public static SendUAFResponse fromJSON(String jsonStr) throws Exception {
		try {
			return GJson.gson.fromJson(jsonStr, SendUAFResponse.class);
		} catch ( JsonSyntaxException ex ) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	@Override
	public String toString() {
		return "SendUAFResponse [uafResponse=" + uafResponse + ", context="
				+ context + "]";
	}
}
