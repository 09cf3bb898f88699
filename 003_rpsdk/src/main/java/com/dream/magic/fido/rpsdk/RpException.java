/*
 * Defines the SDK's exception, whose message always starts with [RPSDK], and two static helpers
 * that turn a short UAF client status code into an SDK error code and into a localized message.
 * DeregistrationHandler calls both with the same raw code, so the code and the text of one
 * FidoResult come from matching switch cases. For code 3, both consult ForcedFlag.getStateCancel
 * to tell a forced cancel from a user cancel.
 */
package com.dream.magic.fido.rpsdk;

import android.content.Context;

import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.util.ForcedFlag;

public final class RpException extends Exception {
	
	private final String messagePrefix = "[RPSDK]";
	
	public RpException(String message){
		super(message);
	}
	
	/**
	 * Prefix 정보를 표시하기 위한 부분...
	 */
	@Override
	public final String getMessage(){
		// The prefix is added on every call: a message of timeout reads [RPSDK]timeout, and a null
		// message gives [RPSDK]null.
		return messagePrefix + super.getMessage();
	}

	
	/*
	 *  Maps a UAF client status code to the RP SDK error code.
	 *  Codes without a mapping are returned unchanged.
	 */
	static public int toRpErrorCode(short errCode){
		FidoLogger.log("RPException","getFIDOResultError : " +  errCode);
		
		// The short is widened to int, and unmapped codes pass through unchanged; for example,
		// 2004 stays 2004 and -3 stays -3.
		int returnErrCode = errCode;
		switch(errCode){
			case 1:
				returnErrCode = 999 ; //	USER_CANCEL;
				break;
			case 3:			
				// The same code 3 gives 998 while the forced-cancel flag is set and 999 otherwise.
				if(ForcedFlag.getStateCancel()) returnErrCode = 998 ; //	forced cancel of the running process
				else	returnErrCode = 999 ; //	USER_CANCEL;
				break;
				
			case 4:			
				returnErrCode = 2003;	//	UNSUPPORTED_VERSION
				break;
				
			case 5:
				returnErrCode = 2002;	//	NO_SUITABLE_AUTHENTICATOR
				break;
				
			case 6:
				returnErrCode = 1005;	//	JSON_PARSER
				break;
				
			case 8:
				returnErrCode = 980;	//	USER_SELECT_REREG
				break;
				
			case 9:
				returnErrCode = 7014;	//	BIO_STATE_CHANGED
				break;
					
			case 255:
				returnErrCode = 9999;	//	UNKNOWN
				break;
			
			// -14 and 7 both map to 2001.
			case -14:
			case 7:
				returnErrCode = 2001;	//	UNTRUSTED_FACET_ID
				break;
				
			default:
				returnErrCode = errCode;
		}
		
		return returnErrCode;
	}
	
	
	
	
	public static String getErrorMessage( Context context, short errcode ) {
		// Returned for any positive code without a case, for example 42.
		String return_msg = "Not Defined Error";
		switch( errcode ){
		case   0:			return_msg = ResourceStrings.getResourceString(context, "SUCCESS");							break;                
		case   1:			return_msg = ResourceStrings.getResourceString(context, "USER_CANCEL");						break;             
		// The forced-cancel text is fixed here rather than read from the resource strings.
		case   3:			if(ForcedFlag.getStateCancel()) return_msg = "실행 중인 프로세스 취소";	//	forced cancel of the running process
							else	return_msg = ResourceStrings.getResourceString(context, "USER_CANCEL");			break;            
		case   4:			return_msg = ResourceStrings.getResourceString(context, "UNSUPPORTED_VERSION");				break;     
		case	-14:
		case   7:			return_msg = ResourceStrings.getResourceString(context, "UNTRUSTED_FACET_ID");				break;  
		case   6:			return_msg = ResourceStrings.getResourceString(context, "JSON_PARSER");						break;             
		case   9:			return_msg = ResourceStrings.getResourceString(context, "BIO_STATE_CHANGED");				break;
		case 255:			return_msg = ResourceStrings.getResourceString(context, "UNKNOWN");							break;
		case 8:				return_msg = ResourceStrings.getResourceString(context, "USER_SELECT_REREG");				break;
		
		case   5:			return_msg = ResourceStrings.getResourceString(context, "NO_SUITABLE_AUTHENTICATOR");		break; 
		
		case 2004:			return_msg = ResourceStrings.getResourceString(context, "REMOVE_KEYSTORE_IN_SW");			break;
		case 3007:			return_msg = ResourceStrings.getResourceString(context, "NOT_REGIST_AUTHENTICATOR");		break;
		case 3014:			return_msg = ResourceStrings.getResourceString(context, "ERROR_MAX_LOCK_COUNT_OVER");		break;
		case 3015:			return_msg = ResourceStrings.getResourceString(context, "IGNORE_LOCK_OPTION_SET");			break;
		case 4001:			return_msg = ResourceStrings.getResourceString(context, "NETOWRK_ERROR_STATE");				break;
		
		case 5000:			return_msg = ResourceStrings.getResourceString(context, "NOT_MATCH_FINGER");				break;	// 0x1388
		case 5001:			return_msg = ResourceStrings.getResourceString(context, "NOT_MATCH_PW_CERT");				break;	// 0x1389
		case 5002:			return_msg = ResourceStrings.getResourceString(context, "NOT_MATCH_REG_FINGER");			break;	// 0x138A
		case 5003:			return_msg = ResourceStrings.getResourceString(context, "ERROR_ATTESTATION_KEY");			break;	// 0x138B
		
		case 5109:			return_msg = ResourceStrings.getResourceString(context, "ERROR_FINGER_LOCKOUT_PERMANENT");		break;	// 0x13F5

			 default:
				 // Negative codes without their own case take the message of a UAFException built
				 // from the code; -14 is handled by its own case.
				 if( errcode < 0 ){
					UAFException ufex = new UAFException( errcode );
					return_msg = ufex.getMessage();
				 }
				 break;
		
		}
		
		return return_msg;
		
	}
	
	
}
