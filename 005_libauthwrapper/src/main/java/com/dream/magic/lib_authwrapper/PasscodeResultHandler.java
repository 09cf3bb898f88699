/*
 * Translates passcode library results into Auth_callback calls, ending the request timer first.
 * Registration and verification share the cancel, timeout and reset mappings; verification also
 * maps the two lock-count errors.
 */
package com.dream.magic.lib_authwrapper;

import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.lib_passcode.Passcode_CallBack;

final class PasscodeResultHandler implements Passcode_CallBack
{
	private AuthWrapper authWrapper = null;
	
	PasscodeResultHandler( AuthWrapper wrapper )
	{
		authWrapper =wrapper; 
	}

	@Override
	public final void onResultRegisterPassCode( boolean result, String error )
	{
		CheckAuthTime.timeEnd(true);
		
		String authCallbackCode = null;

		// A null error yields a null code. Matching ignores case, so "user_cancel" still becomes
		// AuthResult_UserCancel, and unknown strings pass through unchanged.
		if ( error != null )
		{
			if ( error.equalsIgnoreCase( "USER_CANCEL" ) )
				authCallbackCode 										= "AuthResult_UserCancel";
			else if ( error.equalsIgnoreCase( "STATUS_TIMEOUT" ) )
				authCallbackCode 										= "AuthResult_TimeOut";
			else if ( error.equalsIgnoreCase( "SELECT_RESET_CALLBACK" ) )		authCallbackCode 										= "AuthResult_ResetCallback";
			else
				authCallbackCode										= error;
		}

		authWrapper.authCallback.onResultRegister( result, authCallbackCode );
	}

	@Override
	public final void onResultVerifyPassCode( boolean result, String error )
	{
		CheckAuthTime.timeEnd(true);
		
		String authCallbackCode = null;

		// Uses the same null and pass-through rules as registration, with MAX_COUNT_OVER and
		// IGNORE_MAX_LOCK_COUNT_SET mapped to their AuthResult_ codes.
		if ( error != null )
		{
			if ( error.equalsIgnoreCase( "USER_CANCEL" ) )
				authCallbackCode 														= "AuthResult_UserCancel";
			else if ( error.equalsIgnoreCase( "STATUS_TIMEOUT" ) )
				authCallbackCode 														= "AuthResult_TimeOut";
			else if ( error.equalsIgnoreCase( "SELECT_RESET_CALLBACK" ) )					authCallbackCode 														= "AuthResult_ResetCallback";
			else if ( error.equalsIgnoreCase( "MAX_COUNT_OVER" ) ) 				authCallbackCode 														= "AuthResult_MaxLockCountOver";
			else if ( error.equalsIgnoreCase( "IGNORE_MAX_LOCK_COUNT_SET" ) )
				authCallbackCode 														= "AuthResult_IngnoreMaxLockCountSet";
			else
				authCallbackCode 														= error;
		}

		authWrapper.authCallback.onResultVerify( result, authCallbackCode );
	}
}
