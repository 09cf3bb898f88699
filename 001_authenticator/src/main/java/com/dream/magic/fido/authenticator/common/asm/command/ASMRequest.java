/*
 * Base request message exchanged as JSON through Gson: fromJSON builds an instance from text and
 * toJSON writes the fields back. Subclasses add their own payload fields and inherit the version,
 * index and extensions.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class ASMRequest {

	public static ASMRequest fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		ASMRequest asmRequest=null;
		
		try {
			// Gson builds the object through the no-argument constructor, so input without
			// asmVersion keeps 1.0; null or empty input returns null rather than throwing.
			asmRequest = gson.fromJson(jsonString, ASMRequest.class);
		}catch(JsonSyntaxException jse) {
			// The syntax error is replaced by a plain Exception with a fixed message, and the
			// original cause is dropped.
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return asmRequest;
	}
	
	public ASMRequest() {
		asmVersion 		   = new Version();
		asmVersion.setMajor((short) 1);
		asmVersion.setMinor((short) 0);
	}
		
	private String   requestType;
	private Version  asmVersion;
	/**
	 * Boxed so that it can stay null, in which case Gson leaves it out of the output.
	 */
	private Short	 authenticatorIndex;
	private Extension[] exts;
	
	public Version getAsmVersion() {
		return asmVersion;
	}
	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public Extension[] getExts() {
		return exts;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
		
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		// Gson serializes by the runtime class, so calling this on a subclass also writes that
		// subclass's fields.
		return gson.toJson(this);
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
	
	@Override
	public String toString() {
		return "ASMRequest [" + "requestType=" + requestType + ", asmVersion="
				+ asmVersion + ", authenticatorIndex=" + authenticatorIndex
				+ ", exts=" + Arrays.toString(exts) + "]";
	}
	
	
}
