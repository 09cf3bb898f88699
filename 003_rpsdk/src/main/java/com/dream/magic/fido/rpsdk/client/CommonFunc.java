/*
 * Static helpers that connect the RP SDK to the AuthWrapper local-authentication library and to
 * the FidoLibrary singleton. Most methods build a fresh AuthWrapper with a null callback and pass
 * one option to it. mapAuthType turns SDK type codes into the wrapper's verification types for
 * applyAuthOptions and checkLocalAuth. checkLocalAuth and changeAuth first look up the AuthWrapper
 * class by name, then query checkAuthState and turn its 201/202/203 codes into FidoResult values.
 * changeAuth and resetAuth report their outcomes through FIDOCallbackResult.onFIDOResult, and
 * getUserIdFromToken reads the "id" field from a JWT token's payload.
 */
package com.dream.magic.fido.rpsdk.client;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.FidoLibrary;
import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.lib_authwrapper.AuthWrapper;
import com.dream.magic.lib_authwrapper.Auth_callback;
import com.dream.magic.lib_fingerauth.util.CommonUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunc {

	private static boolean sInitialized = false;
	
	/**
	 * Gets the running API level from CommonUtil.getAPIVersion() and returns true when it is 23
	 * (Android 6.0) or higher.
	 */
	protected static boolean isMarshmallowOrLater(  int APILevel){
		boolean isMarshmallowOrLater = false;
		APILevel = CommonUtil.getAPIVersion();
		if( APILevel >= 23 ){
			isMarshmallowOrLater = true;
		}
		return isMarshmallowOrLater;
	}
	
	protected static void applyAuthOptions(Context context , int authType, Hashtable<String, Object> authOptions ){
		// The SDK type is converted first, so an unrecognized type reaches setAuthOptions as -1.
		int convertvalue = mapAuthType(authType);
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setAuthOptions(convertvalue, authOptions);
	}

	protected static void setAuthUiCustom( Hashtable<String, Object> authOptions ){
		AuthWrapper.setAuthUICustom(authOptions);
	}
	
	protected static void setPasscodeUiType(Context context ,  int iUiType) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setPasscodeUIType(context, iUiType);
	}
	
	// Maps the SDK local auth type code to the AuthWrapper verification type
	private static int mapAuthType(int authType) {
		// Stays -1 for any code outside the four branches.
		int convertvalue = -1;
		if( authType == MAGIC_FIDO_TYPE.LOCAL_FINGERPRINT_TYPE ){
			convertvalue = 101;
		}else if( authType == MAGIC_FIDO_TYPE.LOCAL_PASSCODE_TYPE ){
			convertvalue = 103;
		}else if( authType == MAGIC_FIDO_TYPE.LOCAL_PATTERN_TYPE ){
			convertvalue = 104;
		}else if( authType == MAGIC_FIDO_TYPE.LOCAL_VOICE_TYPE ){
			convertvalue = 102;
		}
		return convertvalue;
	}
	
	/**
	 * Returns LOCAL_VERIFY_UNABLE_DEVICE when the AuthWrapper class cannot be loaded. Otherwise
	 * checkAuthState codes 201, 202 and 203 become LOCAL_VERIFY_REGISTED, LOCAL_VERIFY_NOT_REGIST
	 * and LOCAL_VERIFY_UNABLE_DEVICE, and any other code is returned unchanged.
	 */
	protected static int checkLocalAuth(Context context, int nLocalType) {
		int retCode = FidoResult.LOCAL_VERIFY_UNABLE_DEVICE;
		String className = "com.dream.magic.lib_authwrapper.AuthWrapper";
		
		try {
			// The class lookup acts only as a presence check; a ClassNotFoundException skips
			// everything below and keeps the default result.
			Class<?> localAuthClass = Class.forName(className);
			int localType = mapAuthType(nLocalType);
			AuthWrapper authWrapper = new AuthWrapper(context, null);
			// The type is set before checkAuthState, so the state that comes back is for the
			// requested method.
			authWrapper.setUserVerificationType(localType);
			retCode = authWrapper.checkAuthState();
			if (retCode == 201) {
				retCode = FidoResult.LOCAL_VERIFY_REGISTED;
			} else if (retCode == 202) {
				retCode = FidoResult.LOCAL_VERIFY_NOT_REGIST;
			} else if (retCode == 203) {
				retCode = FidoResult.LOCAL_VERIFY_UNABLE_DEVICE;
			}
		} catch (ClassNotFoundException e) {
		}
		return retCode;
	}
	
	/**
	 * Starts a change of the passcode or pattern value. Parameter errors found before the wrapper
	 * is built are reported with the caller's requestCode. Device-state and class-lookup failures
	 * are reported with REQUEST_LOCAL_CHANGE_VALUE. Success and verification failures arrive later
	 * through onResultVerify, again with requestCode.
	 */
	public static void changeAuth(final Context context, LOCAL_AUTH_TYPE nLocalType, final FIDOCallbackResult callback, final int requestCode, int uiType, boolean showAuthNotiDialog) {
		final String className = "com.dream.magic.lib_authwrapper.AuthWrapper";	
		try{
			Class<?> localAuthClass = Class.forName(className);
			// Fingerprint is rejected; only passcode (103) and pattern (104) values can be changed
			// here.
			if (nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType()) {
				// Fingerprint 처리
				String resultMsg = ResourceStrings.getResourceString(context, "INVALID_PARAMETER");
				FidoResult authResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, resultMsg);
				callback.onFIDOResult(requestCode, false, authResult);
				return;
			} else {
				// 103 is only a starting value: each branch below either sets the type or returns.
				int localType = 103;
				if( nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType() )
					localType = 104;
				else if (nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType())
					localType = 103;
				else {
					String resultMsg = ResourceStrings.getResourceString(context, "INVALID_PARAMETER");
					FidoResult authResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, resultMsg);
					callback.onFIDOResult(requestCode, false, authResult);
					return;
				}
				
				// Only onResultVerify reports to the SDK callback; onResultRegister does nothing.
				Auth_callback authWrapperCallback = new Auth_callback() {
					@Override
					public void onResultRegister(boolean result, String errCode) {
					}
					@Override
					public void onResultVerify(boolean result, String errCode) {
						if (result) {
							String resultMsg = ResourceStrings.getResourceString(context, "SUCCESS");
							FidoResult authResult = new FidoResult(FidoResult.RESULT_SUCCESS, resultMsg);
							callback.onFIDOResult(requestCode, true, authResult);
						} else {
							// Error strings are compared ignoring case and checked in this order,
							// and the first match returns. For example "authresult_usercancel"
							// yields RESULT_USER_CANCEL.
							if (!result && errCode.equalsIgnoreCase("AuthResult_UserCancel")) {
								String resultMsg = ResourceStrings.getResourceString(context, "USER_CANCEL");
								FidoResult authResult = new FidoResult(FidoResult.RESULT_USER_CANCEL,resultMsg);
								callback.onFIDOResult(requestCode, false, authResult);
								return;
							}
							
							if (!result && errCode.equalsIgnoreCase("AuthResult_Locking_Wait")) {
								String resultMsg = ResourceStrings.getResourceString(context, "LOCAL_FAIL_VERIFY_Locking");
								FidoResult authResult = new FidoResult(FidoResult.LOCAL_FAIL_VERIFY_Locking,resultMsg);
								callback.onFIDOResult(requestCode, false, authResult);
								return;
							}
							
							if (!result && errCode.equalsIgnoreCase("AuthResult_RegiFail")) {
								String resultMsg = ResourceStrings.getResourceString(context, "LOCAL_FAIL_VERIFY");
								FidoResult authResult = new FidoResult(FidoResult.LOCAL_FAIL_VERIFY,resultMsg);
								callback.onFIDOResult(requestCode, false, authResult);
								return;
							}
							
							if (!result && errCode.equalsIgnoreCase("AuthResult_MaxLockCountOver")) {
								String resultMsg = ResourceStrings.getResourceString(context, "ERROR_MAX_LOCK_COUNT_OVER");
								FidoResult authResult = new FidoResult(FidoResult.ERROR_MAX_LOCK_COUNT_OVER,resultMsg);
								callback.onFIDOResult(requestCode, false, authResult);
								return;
							}
							
							if (!result && errCode.equalsIgnoreCase("AuthResult_IngnoreMaxLockCountSet")) {
								String resultMsg = ResourceStrings.getResourceString(context, "IGNORE_LOCK_OPTION_SET");
								FidoResult authResult = new FidoResult(FidoResult.IGNORE_LOCK_OPTION_SET,resultMsg);
								callback.onFIDOResult(requestCode, false, authResult);
								return;
							}

							// An unmatched error string is logged and passed on as the description
							// with ERROR_UNKNOWN.
							String resultMsg = errCode;
							FidoResult authResult = new FidoResult(FidoResult.ERROR_UNKNOWN, resultMsg);
							FidoLogger.log(getClass().getSimpleName(), FidoResult.ERROR_UNKNOWN + "(ERROR_UKNOWN) onResultVerify : " + resultMsg);
							callback.onFIDOResult(requestCode, false, authResult);
						}
					}															
				};
				
				AuthWrapper authWrapper = new AuthWrapper(context, authWrapperCallback);
				// The dialog, screen and type options are all applied before checkAuthState and
				// reqAuthChangeValue run.
				authWrapper.setBeforeVerficationBlock(showAuthNotiDialog);
				authWrapper.setFullScreenType(uiType);
				authWrapper.setUserVerificationType(localType);
				int returnCode = authWrapper.checkAuthState();
				// 201 and 202 both go on to the change request. 203 reports an unable device, and
				// any other code is reported as an invalid parameter.
				if (returnCode == 201 || returnCode == 202) {
					authWrapper.reqAuthChangeValue();
				} else {
					if (returnCode == 203) {
						String resultMsg = ResourceStrings.getResourceString(context, "UNABLE_DEVICE");
						FidoResult authResult = new FidoResult(FidoResult.LOCAL_VERIFY_UNABLE_DEVICE, resultMsg);
						callback.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE, false, authResult);
					} else {
						String resultMsg = ResourceStrings.getResourceString(context, "INVALID_PARAMETER");
						FidoResult authResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, resultMsg);
						callback.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE, false, authResult);
					}
				}
			}
		}catch(ClassNotFoundException e){
			// A missing AuthWrapper class is reported here as an invalid parameter, whereas
			// checkLocalAuth treats it as an unable device.
			String resultMsg = ResourceStrings.getResourceString(context, "INVALID_PARAMETER");
			FidoResult authResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, resultMsg);
			callback.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE, false, authResult);
		}

	}

	/**
	 * Fingerprint is rejected with ERROR_INVALID_PARAMETER before anything is reset. For other
	 * types, resetAuth runs and RESULT_SUCCESS is reported as soon as it returns.
	 */
	public static void resetAuth(final Context context, LOCAL_AUTH_TYPE nLocalType, final FIDOCallbackResult callback, final int requestCode) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		try {
			if (nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType()) {
				// Fingerprint 처리
				String resultMsg = ResourceStrings.getResourceString(context, "INVALID_PARAMETER");
				FidoResult authResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, resultMsg);
				callback.onFIDOResult(requestCode, false, authResult);
				return;
			} else {
				// A type that matches neither branch leaves the verification type unset, and the
				// reset below still runs.
				if (nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType())
					authWrapper.setUserVerificationType(103);
				else if (nLocalType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType())
					authWrapper.setUserVerificationType(104);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// This sits outside the try, so after a ClassNotFoundException is printed the reset and
		// the success callback still happen.
		authWrapper.resetAuth();

		String resultMsg = ResourceStrings.getResourceString(context, "SUCCESS");
		FidoResult authResult = new FidoResult(FidoResult.RESULT_SUCCESS, resultMsg);
		callback.onFIDOResult(requestCode, true, authResult);
	}
	
	/**
	 * Each setter like this one builds its own AuthWrapper with no callback only to forward one
	 * option, and none of them reports a result.
	 */
	public static void setAuthenticatorResetCallbackEnable(Context context, boolean enable) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setAuthenticatorResetEnable(enable);
	}

	public static void setPasscodeResetCallbackEnable(Context context, boolean enable) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setPasscoeResetEnable(enable);
	}

	public static void setPasscodeMaxInputAutoVerifyEnable(Context context, boolean enable) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setPasscodeAutoVerifyEnable(enable);
	}
	
	public static void setPasscodePolicy(Context context, String strPolicy) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		// strPolicy is handed to the wrapper as the passcode regular expression.
		authWrapper.setPasscodeRegularExpression(strPolicy);
	}

	/**
	 * Returns null when tokens is null or holds no JWT, or when the JSON has no "id" field or cannot be parsed.
	 */
	protected static String getUserIdFromToken(Token[] tokens) {
		if(tokens == null)
			return null;
		
		String tokenValue = null;
		// Only the first token whose type equals "JWT" (ignoring case) is used; any later JWT
		// tokens are ignored.
		for(int i = 0 ; i < tokens.length ; i++){
			if(tokens[i].getType().equalsIgnoreCase("JWT")){
				tokenValue = tokens[i].getValue();
				break;
			}
		}
		if(tokenValue == null)
			return null;
		// JWT Parsing
		String decodedString = new String(Base64URLHelper.decode(tokenValue.substring(tokenValue.indexOf(".") + 1, tokenValue.lastIndexOf("."))));
		String userId = null;
		try {
			JSONObject obj = new JSONObject(decodedString);
			userId = obj.getString("id");
		} catch (JSONException e) {
		}
		return userId;
	}
	
	public static void setKeypadAccessibilityOnSpeakerEnable(Context context, boolean enable) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setKeypadAccessibilityOnSpeakerEnable(enable);
	}
	
	public static void setPasscodeIgnoreList(Context context, Hashtable<String, String> ignoreList) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setPasscodeIgnoreList(ignoreList);
	}
	
	public static void setPasscodeRegularExpressionList(Context context, Hashtable<String, String> regularExpressionList) {
		AuthWrapper authWrapper = new AuthWrapper(context, null);
		authWrapper.setPasscodeRegularExpressionList(regularExpressionList);
	}
	
	public static void setSignType(Context context, SIGN_TYPE signType ) {
		// context is not used; the sign type's code is stored on the shared FidoLibrary instance.
		FidoLibrary fidoLib = FidoLibrary.getInstance();
		fidoLib.setSignType(signType.getSignType());
	}
	
	public static void setAuthenticationBackgroundCertInfoHidden(Context context, Boolean isEnable) {
		AuthWrapper wrapper = new AuthWrapper(context, null);
		wrapper.setAuthenticationBackgroundCertInfoHidden(isEnable);
	}
}
