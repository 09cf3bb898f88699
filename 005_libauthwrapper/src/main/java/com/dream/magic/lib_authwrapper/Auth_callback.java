/*
 * Receives registration and verification outcomes with a code that may be null.
 */
package com.dream.magic.lib_authwrapper;

public interface Auth_callback
{
	public void onResultRegister( boolean result, String code );
	public void onResultVerify( boolean result, String code );
}
