/*
 * Holds asmToken, authIndex and uvToken as a write-only settings object. The setters keep the
 * caller's arrays by reference without copying, so later changes to those arrays show here.
 */
package com.dream.magic.fido.authenticator.common.asm.db;

import java.util.Arrays;

/**
 * asmToken, authIndex, uvToken 값을 담는 설정 객체
 */
public final class ASMConfig {
	private byte[] asmToken;
	private short authIndex;
	private byte[] uvToken;
	
	public final void setAsmToken(byte[] asmtoken)
	{
		this.asmToken = asmtoken;
	}
	
	public final void setAuthIndex(short authindex)
	{
		this.authIndex = authindex;
	}
	
	public final void setUvToken(byte[] uvToken)
	{
		this.uvToken = uvToken;
	}
	
	@Override
	public final String toString() 
	{
		// Arrays print element by element, for example [1, -2], and a null array prints as null.
		return "ASMConfig [asmToken=" + Arrays.toString(asmToken) + ", authIndex=" + authIndex + ", uvToken=" + Arrays.toString(uvToken) + "]";
	}

	
}
