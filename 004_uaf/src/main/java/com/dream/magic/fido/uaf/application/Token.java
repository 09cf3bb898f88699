package com.dream.magic.fido.uaf.application;

/**
 * Token of the UAF ServerResponse.additionalTokens (e.g. type "JWT").
 */
public class Token {
	private String type;
	private String value;

	public String getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
}
