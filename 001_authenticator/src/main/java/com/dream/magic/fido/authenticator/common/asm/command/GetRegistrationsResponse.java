package com.dream.magic.fido.authenticator.common.asm.command;

/**
 * Response to GetRegistrations, carrying GetRegistrationsOut as its response data.
 */
public class GetRegistrationsResponse extends ASMResponse {

	private GetRegistrationsOut responseData;

	public void setResponseData(GetRegistrationsOut responseData) {
		this.responseData = responseData;
	}
}
