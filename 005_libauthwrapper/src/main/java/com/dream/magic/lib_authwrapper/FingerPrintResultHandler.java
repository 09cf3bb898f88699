/*
 * Forwards fingerprint library results to the wrapper's Auth_callback after ending the timing
 * started by the request, translating known error strings into AuthResult_ codes.
 */
package com.dream.magic.lib_authwrapper;

import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dream.magic.lib_fingerauth.FingerPrintCallBack;

final class FingerPrintResultHandler implements FingerPrintCallBack
{
	private AuthWrapper authWrapper = null;
	
	FingerPrintResultHandler( AuthWrapper wrapper )
	{
		authWrapper =wrapper; 
	}
	
	@Override
	public final void onResultRegisterScan( boolean result )
	{
		CheckAuthTime.timeEnd(true);
		// Registration always reports AuthResult_Success as its code, whatever the result.
		authWrapper.authCallback.onResultRegister( result, "AuthResult_Success" );
	}

	@Override
	public final void onResultFingerPrint( boolean result, String error )
	{
		CheckAuthTime.timeEnd(true);
		String authCallbackCode = null;

		// Matching ignores case. A null error gives a null code, and an unrecognised one is passed
		// through unchanged.
		if ( error != null )
		{
			if ( error.equalsIgnoreCase( "USER_CANCEL" ) )
				authCallbackCode 								= "AuthResult_UserCancel";
			else if ( error.equalsIgnoreCase( "STATUS_TIMEOUT" ) )
				authCallbackCode 								= "AuthResult_TimeOut";
			else if ( error.equalsIgnoreCase( "5 identify failed" ) )
				authCallbackCode 								= "AuthResult_Locking_Wait";
			else if ( error.equalsIgnoreCase( "FINGER_CHANGE" ) )
				authCallbackCode 								= "AuthResult_FingerChange";
			else
				authCallbackCode 								= error;
		}

		authWrapper.authCallback.onResultVerify( result, authCallbackCode );
	}
}
