/*
 * An ASMRequest whose payload is an AuthenticateIn under the key args. Its constructor first runs
 * the base constructor, which sets version 1.0, and then sets the request type to "Authenticate".
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthenticateRequest extends ASMRequest {

	public static AuthenticateRequest fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateRequest authenticateRequest=null;

		try {
			// Gson creates the object through the no-argument constructor, so JSON input without
			// requestType still reads as "Authenticate".
			authenticateRequest = gson.fromJson(jsonString, AuthenticateRequest.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return authenticateRequest;
	}
	
	public AuthenticateRequest() {
		setRequestType("Authenticate");
	}
	
	private AuthenticateIn args;
	
	public AuthenticateIn getArgs() {
		return args;
	}
	
	public void setArgs(AuthenticateIn args) {
		this.args = args;
	}
	
	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
	
	@Override
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);	
	}
	
	
	@Override
	public String toString() {
		// Embeds the base class text, then prints args through its own toString.
		return "AuthenticateRequest [" + super.toString() + ", args=" + args + "]";
	}
	
	
	
}
