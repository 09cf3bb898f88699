/*
 * Holds a server reply: a status code, a description, an optional token array, and location,
 * post-data and new-request strings. It converts the reply to and from JSON with GJson.gson, and
 * setAdditionalToken grows the token array by copying.
 */
package com.dream.magic.fido.uaf.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerResponse {
	
	private int statusCode;
	private String description;
	/**
	 * Starts as null, so toJSON leaves additionalTokens out until a token is added.
	 */
	private Token[] additionalTokens = null;
	private String location;
	private String postData;
	private String newUAFRequest;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * Unlike RpContext.fromJSON, a JsonSyntaxException is not rewrapped here and reaches the
	 * caller unchecked.
	 */
	public static ServerResponse fromJSON(String jsonStr) {
		return GJson.gson.fromJson(jsonStr, ServerResponse.class);
	}
	public Token[] getAdditionalTokens() {
		return additionalTokens;
	}
	public void setAdditionalTokens(Token[] additionalTokens) {
		this.additionalTokens = additionalTokens;
	}
	
	// The result keeps the runtime component type of curArr
	private Object[] addObject(Object obj, Object[] curArr) {
		List<Object> tmpList = new ArrayList<Object>(Arrays.asList(curArr));
		tmpList.add(obj);
		// Passing a copy sized to the new length makes toArray fill and return that array; a
		// two-element Token[] becomes a three-element Token[] with obj last, which lets the cast
		// in setAdditionalToken succeed.
		return tmpList.toArray(Arrays.copyOf(curArr, tmpList.size()));
	}
	
	/**
	 * Each call allocates a new array one longer than before, and a null token is stored like any
	 * other.
	 */
	public void setAdditionalToken(Token token) {
		if ( this.additionalTokens == null ) {
			this.additionalTokens = new Token[1];
			this.additionalTokens[0] = token;
		} else {
			this.additionalTokens = (Token[])addObject(token, this.additionalTokens);			
		}
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getPostData() {
		return postData;
	}
	public void setPostData(String postData) {
		this.postData = postData;
	}
	public String getNewUAFRequest() {
		return newUAFRequest;
	}
	public void setNewUAFRequest(String newUAFRequest) {
		this.newUAFRequest = newUAFRequest;
	}
	
}
