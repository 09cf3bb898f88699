/*
 * Response to Register, carrying RegisterOut as its response data.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class RegisterResponse extends ASMResponse {

	private RegisterOut responseData;

	public void setResponseData(RegisterOut responseData) {
		this.responseData = responseData;
	}
}
