/*
 * Response to GetInfo, carrying a GetInfoOut as its response data.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

public class GetInfoResponse extends ASMResponse {

	private GetInfoOut responseData;

	public void setResponseData(GetInfoOut responseData) {
		this.responseData = responseData;
	}
}
