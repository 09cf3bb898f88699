package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.db.AuthConfig;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;

import java.util.Arrays;

/**
 * authenticator 의 verify 관련한 API 를 수행한다.
 */
public class Auth_Verify {
	private static final String TAG = Auth_Verify.class.getSimpleName();
	
	/**
	 * Verify Tocken 이 유효한지 확인한다.  
	 * @param authConfig
	 * @param userVerifyToken
	 * @return
	 */
	static boolean isUVTokenOk(AuthConfig authConfig, byte[] userVerifyToken) {
		if (authConfig.getUserVerify() == 0)
			return true;

		if (userVerifyToken == null)
			return false;

		if (!Arrays.equals(authConfig.getTokenValue(), userVerifyToken))
			return false;

		if (authConfig.getTokenLifeTime() == 0)
			return true;

		if (System.currentTimeMillis() > authConfig.getTokenCreationTime() + authConfig.getTokenLifeTime() * 1000L) {
			return false;
		}

		return true;
	}
	
	/**
	 * Authenticator 가 항상 User Verification을 필요로 하는지를 확인한다.  
	 * @param context
	 * @return true 인 경우 항상 User Verification을 필요로 한다. 
	 */
	public boolean isAlwaysUserVerificationNeeded(Context context) {
		AuthDBHelper helper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = helper.getAuthConfig();
		
		if( authConfig.getTokenLifeTime() == 0 ) {
			return true;
		}

		return false;
	}
	
	/**
	 * User Verification Token이 유효한지 확인한다.  
	 * @param context
	 * @param clientData 		Verify Tocken
	 * @return true: Verify Tocken이 유효한 값이다. 
	 */
	public boolean verifyToken(Context context, byte[] clientData) {
		AuthDBHelper helper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = helper.getAuthConfig();

		if (authConfig == null) {
			FAuthLog.error(TAG, "authConfig를 조회하지 못 함");
			return false;
		}

		return isUVTokenOk(authConfig, clientData);
	}
	
	/**
	 * 사용자 검증을 수행한다.
	 * @param context
	 * @param clientData 	Client 에서 입력된 암호 데이터
	 * @return 				Verify Token
	 */
	public byte[] verifyUser(Context context, byte[] clientData) {
		 AuthDBHelper helper = AuthDBHelper.getInstance(context);
		 AuthConfig authConfig = helper.getAuthConfig();
		 
		 if (authConfig == null) {
			 FAuthLog.error(TAG, "authConfig가 null임");
			 return null;
		 }
		
		 /*
          * Verify that the data matches the registered pass code.
          */
		 boolean userAuth = Arrays.equals(authConfig.getPassCode(), clientData);
		
		 if (!userAuth) {
			 FAuthLog.error(TAG, "명령어 패스코드와 DB 패스코드가 서로 틀림");
			 return null;
		 }
		
		 byte[] newUserVerificationToken;
		 try {
			 newUserVerificationToken = CryptoHelper
					 .generateUserVerificationToken();
		 } catch (AuthException e1) {
			 FAuthLog.error(TAG, "사용자 검증 토큰 생성에 실패함");
			 return null;
		 } 
		 /*
         * We update a TokenCreationTime and TokenValue into the AuthConfig DB. 
         */
		 authConfig.setTokenCreationTime(System.currentTimeMillis());
		 authConfig.setTokenValue(newUserVerificationToken);
		
		 if (!helper.updateAuthConfig(authConfig)) {
			 FAuthLog.error(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
			 return null;
		 }
		
		 return newUserVerificationToken;
	}
}
