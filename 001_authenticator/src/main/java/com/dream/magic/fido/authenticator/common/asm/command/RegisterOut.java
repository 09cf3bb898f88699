package com.dream.magic.fido.authenticator.common.asm.command;

/**
 * Output of Register: the encoded assertion and the scheme it follows.
 */
public class RegisterOut {
	private String assertion;
	private String assertionScheme;

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
}
