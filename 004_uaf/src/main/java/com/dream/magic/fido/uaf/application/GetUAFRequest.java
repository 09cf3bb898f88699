package com.dream.magic.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GetUAFRequest {
	
	private String op;
	private String previousRequest;
	private String context;
	
	public String getContext() {
		return context;
	}

	public String getOp() {
		return op;
	}
	public String getPreviousRequest() {
		return previousRequest;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	
	public void setOp(String op) {
		this.op = op;
	}
	public void setPreviousRequest(String previousRequest) {
		this.previousRequest = previousRequest;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * 이 메소드는 FIDO 클라이언트의 GetUAFRequest 의 JSON 문자열로부터 GetUAFRequest 객체를 생성한다.
	 * @param jsonStr GetUAFRequest 의 JSON 문자열 
	 * @return GetUAFRequest 객체
	 * @throws Exception JSON 문자열에 오류가 있다면 발생 
	 */
	public static GetUAFRequest fromJSON(String jsonStr) throws Exception {
		// Builds its own Gson instead of GJson.gson. Pretty printing only affects output, and the
		// default exclusions match no field here, so parsing gives the same result.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			// Null or empty input returns null rather than throwing.
			return gson.fromJson(jsonStr, GetUAFRequest.class);
		} catch ( JsonSyntaxException ex ) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	@Override
	public String toString() {
		return "GetUAFRequest [op=" + op + ", previousRequest="
				+ previousRequest + ", context=" + context
				+ "]";
	}
}
