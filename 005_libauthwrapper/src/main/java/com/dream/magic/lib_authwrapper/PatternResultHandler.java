/*
 * Converts the pattern library's two-character type and result codes into Auth_callback calls
 * after ending the request timer. Type "01" reports registration, types "02" and "03" report
 * verification, and any other type reports a failed verification with a null code.
 */
package com.dream.magic.lib_authwrapper;

import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.DSCallBack;

final class PatternResultHandler implements DSCallBack
{
	private AuthWrapper authWrapper = null;
	
	PatternResultHandler( AuthWrapper wrapper )
	{
		authWrapper =wrapper; 
	}
	
	@Override
	public final void patternResult( String type, String result, int opType )
	{
		CheckAuthTime.timeEnd(true);
		
		// Comparisons ignore case; a null type or result throws NullPointerException.
		if ( type.equalsIgnoreCase( "01" ) )
		{
			// Only "00" counts as success. Known failure codes become AuthResult_ strings and
			// unknown ones pass through; for example, result "07" gives onResultRegister(false,
			// "AuthResult_MaxLockCountOver").
			if ( result.equalsIgnoreCase( "00" ) )
				authWrapper.authCallback.onResultRegister( true, null );
			else if ( result.equalsIgnoreCase( "05" ) )
				authWrapper.authCallback.onResultRegister( false, "AuthResult_UserCancel" );
			else if ( result.equalsIgnoreCase( "01" ) )
				authWrapper.authCallback.onResultRegister( false, "AuthResult_RegiFail" );
			else if ( result.equalsIgnoreCase( "07" ) ) 
				authWrapper.authCallback.onResultRegister( false, "AuthResult_MaxLockCountOver" );
			else if ( result.equalsIgnoreCase( "08" ) )
				authWrapper.authCallback.onResultRegister( false, "AuthResult_IngnoreMaxLockCountSet" );
			else
				authWrapper.authCallback.onResultRegister( false, result );
		}
		else if ( type.equalsIgnoreCase( "03" ) || type.equalsIgnoreCase( "02" ) )
		{
			// Results "01" and "04" both report AuthResult_RegiFail, and "03" reports
			// AuthResult_Locking_Wait. For a "02" result, the caller is not notified.
			if ( result.equalsIgnoreCase( "00" ) )
				authWrapper.authCallback.onResultVerify( true, null );
			else if ( result.equalsIgnoreCase( "02" ) )
			{
				// "02"는 콜백을 호출하지 않는다
			}
			else if ( result.equalsIgnoreCase( "05" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_UserCancel" );
			else if ( result.equalsIgnoreCase( "06" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_ResetCallback" );
			else if ( result.equalsIgnoreCase( "04" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_RegiFail" );
			else if ( result.equalsIgnoreCase( "01" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_RegiFail" );
			else if ( result.equalsIgnoreCase( "03" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_Locking_Wait" );
			else if ( result.equalsIgnoreCase( "07" ) ) 
				authWrapper.authCallback.onResultVerify( false, "AuthResult_MaxLockCountOver" );
			else if ( result.equalsIgnoreCase( "08" ) )
				authWrapper.authCallback.onResultVerify( false, "AuthResult_IngnoreMaxLockCountSet" );
			else
				authWrapper.authCallback.onResultVerify( false, result );
		}
		else
			authWrapper.authCallback.onResultVerify( false, null );
	}
}
