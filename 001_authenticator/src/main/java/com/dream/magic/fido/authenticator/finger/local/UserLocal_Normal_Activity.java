/*
 * Runs a local user verification (fingerprint, pattern, passcode or voice) for either a
 * registration or an authentication request and returns the outcome to the caller through
 * resultSender. onCreate reads the request and the local options, then startVerification builds an
 * AuthWrapper whose results come back in authCallback. On success, setUVToken builds the response
 * TLV with Auth_Register or Auth_Sign, adds a user verification token and sends both back. On
 * failure, one of the flag fields is set and the activity ends in finishActivity, often through an
 * AlertDialogFragment whose button routes back through alertListener. The DB helpers and the
 * wrapper are static so that onStopLocalVerify can end transactions and stop verification without
 * an instance.
 */
package com.dream.magic.fido.authenticator.finger.local;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dream.magic.fido.authenticator.AuthBaseActivity;
import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.asm.api.ASMAuthenticationHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMReqResAttestKeyHandler;
import com.dream.magic.fido.authenticator.asm.api.ASMRegisterHandler;
import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.auth.api.UserVerificationTokenHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.dream.magic.lib_authwrapper.AuthWrapper;
import com.dream.magic.lib_authwrapper.Auth_callback;
import com.dream.magic.lib_authwrapper.ShowAuthViewCallback;
import com.dream.magic.lib_authwrapper.util.AuthUtill;
import com.dreamsecurity.etc.TimeUtil;

import java.util.Hashtable;
import java.util.Locale;

public class UserLocal_Normal_Activity extends AuthBaseActivity {
	private String className = this.getClass().getName();
	
	/**
	 * In every branch of this class, 0 selects the registration path and any other value selects
	 * authentication.
	 */
	private int opType = 0;
	
	private byte[] cmdTlv = null; //처리를 요청받은 TLV

	/**
	 * These flags record why verification ended without success; finishActivity copies most of
	 * them into the result bundle under their own keys, so a flag set before that call decides
	 * what the caller sees.
	 */
	private boolean userCancel = false; //사용자 Local Verification 인증창-취소 플래그
	private boolean internalError = false;
	private boolean selectReReg = false;
	private boolean notMatchFinger = false;
	private boolean notMatchPassword = false;
	private boolean regiFingerFlag = false;

	private boolean fingerChange = false;
	private boolean notRegistAuth = false;
	private boolean maxLockOver = false;
	private boolean ignoreMaxLockCountSet = false;
	private boolean fingerLock = false;

	private Bundle reqBundle = null;
	
	/**
	 * Three-byte value returned in place of a registration TLV when no part key is available;
	 * setUVToken recognises it by its length and its last two bytes.
	 */
	private final byte[] fallbackResponse = { 0x16, 0x9, 0x20 };
	/**
	 * Remaining pattern-enrolment retries. Retries run while the count is zero or more, so a start
	 * value of 2 allows three more attempts (at 2, 1 and 0) after the first failure.
	 */
	private int regiRetryCount = 2;
	
	/**
	 * Static so that onStopLocalVerify, which has no instance, can reach them; they are assigned
	 * in onCreate.
	 */
	private static ASMDBHelper asmDbHelper = null;
	private static AuthDBHelper authDbHelper = null;
	
	private int fullScreenType = 0;
	private boolean isKorean = false;	//해당 Locale 이 한국인지 (시스템 언어 설정이 한국어 일 경우에만 한국어 표시)

	private ASMReqResAttestKeyHandler asmKeyHandler = null;

    private String   fingerAlias = null;
    private boolean  checkBioState = false;

	//Callback Class
	private static ShowAuthViewCallback showAuthViewCallback = null;

	/**
	 * Static for the same reason; each call to startVerification replaces it with a new wrapper.
	 */
	private static  AuthWrapper authWrapper = null;

	/**
	 * Verification method code. startVerification maps 2, 128, 4 and 8 to a method and rejects any
	 * other value; onCreate overwrites the default from the ASM handler.
	 */
	private int verifyType = 4;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		FAuthLog.debug(className,"[UserLocal_Normal_Activity] ========= UserLocal_Normal_Activity onCreate =========== ");
        // A missing opType extra defaults to 1, the authentication path. reqBundle must be
        // present, because its cmdTLV is read straight away.
        opType = this.getIntent().getIntExtra("opType", 1); // 0 : reg, 1 : auth
        reqBundle = this.getIntent().getBundleExtra("reqBundle");
        fingerAlias = this.getIntent().getStringExtra("fingerAlias");
        cmdTlv = reqBundle.getByteArray("cmdTLV");
        byte[] localOption = null;
        FAuthLog.debug(className, ">>>일반 FIDO Style");
        // The options and the method are read from static fields of the handler for the matching
        // operation. A null option array leaves fullScreenType at 0 and checkBioState false.
        if(opType == 0) {
        	localOption = ASMRegisterHandler.localOption;
        	verifyType = ASMRegisterHandler.userVerification;
        } else {
        	localOption = ASMAuthenticationHandler.localOptionData;
        	verifyType = ASMAuthenticationHandler.userVerification;
        }
		Hashtable h_localOption = null;
		if(localOption != null){
			// The option bytes are deserialized into a Hashtable. ReqAuth_LocalFullScreen is
			// unboxed directly, while ReqAuth_CheckBioState is read only when the key is present.
			Object localOptionObj = ConvertObject.ByteArrayToObject(localOption);
			if(localOptionObj != null){
				h_localOption = (Hashtable)localOptionObj;
				if(h_localOption != null) {
					fullScreenType = (Integer)h_localOption.get("ReqAuth_LocalFullScreen");

					if(h_localOption.get("ReqAuth_CheckBioState") != null){
						checkBioState = (Boolean)h_localOption.get("ReqAuth_CheckBioState");
					}
				}
			}
		}

		setContentView(AuthenticatorHelper.getLayoutResourceId(this, "auth_activity_verify_normal"));
		
		final Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Only the exact language code ko switches the built-in error texts to Korean; every other
		// locale gets English.
		if(language.equals("ko")) {
			isKorean = true;	//시스템 언어 설정이 한국어 일 경우에만 한국어 표시
		}
		
		// The wrapper is created inside this try because startVerification declares
		// ClassNotFoundException. That error is shown in a dialog whose button finishes the
		// activity with all failure flags false.
		try {
			asmDbHelper = ASMDBHelper.getInstance(this);
			authDbHelper = AuthDBHelper.getInstance(this);
			startVerification();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			String errorMsg = "An error has occurred in the local authentication device.\nplease check it again.(2 "+e.getMessage()+")";
			if (isKorean) {
				errorMsg = "로컬인증장치에 오류가 발생하였습니다.\n확인 후 다시 이용해 주세요.("+e.getMessage()+")";
			}
			String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
			this.ShowDialog(this, title, errorMsg);
			
		}			
	}
	
	/**
	 * Pin이나 cmd에 대한 응답 TLV 생성
	 * 
	 * @param pin
	 * @return
	 * @throws Exception
	 */
	private byte[] createResponseTlv(byte[] pin) throws Exception{
		FAuthLog.debug(className, "[UserLocal_Normal_Activity] createResponseTLV ");	

		byte[] respTLV;

		if (opType == 0) {
			Auth_Register authRegister = new Auth_Register();

			// For registration, the attestation part key is read under the handler's syncObject
			// lock when that object exists, so the read is serialised with any other code that
			// locks on it.
			asmKeyHandler = ASMReqResAttestKeyHandler.getInstance(this, null, null, null);
			byte[] partEncPrivateKey = null;
			if (ASMReqResAttestKeyHandler.syncObject != null) {
				synchronized (ASMReqResAttestKeyHandler.syncObject) {
					partEncPrivateKey = asmKeyHandler.getPartKey();
				}
			}
			else
				partEncPrivateKey = asmKeyHandler.getPartKey();
			
			// Without a part key, no registration runs and fallbackResponse is returned instead;
			// when a key exists, the process call receives its own clone of the key.
			if (partEncPrivateKey != null) {
				FAuthLog.debug(className, "[UserLocal_Normal_Activity] authRegister.Process 호출  ");		
				respTLV = authRegister.process(this, cmdTlv, new KCertInfo(this), null, pin, partEncPrivateKey.clone());
			} 
			else {
				FAuthLog.debug(className, "partEncPrivateKey is null");
				respTLV = fallbackResponse;
			}
			
			// The PIN buffer is zeroed after use. Both setUVToken calls shown pass null, so on
			// those paths the loop does not run.
			if(pin != null) {
				for(int i =0;i<pin.length;i++)
					pin[i] = 0;
			}
		} 
		else {
			FAuthLog.debug(className, "[UserLocal_Normal_Activity] authSign.Process 호출  ");		
			Auth_Sign authSign = new Auth_Sign();
			// Authentication builds the signed response from cmdTlv with Auth_Sign; no PIN or part
			// key is involved.
			respTLV = authSign.process(this, cmdTlv, false, null, true, null);
		}
		
		return respTLV;
	}
	
	/**
	 * 응답 TLV와 UV 토큰을 생성하여 결과를 전달
	 * 
	 * @param uvUpdate
	 */

    public void setUVToken(final byte[] uvUpdate){
		FAuthLog.debug(className,"[UserLocal_Normal_Activity] setUVToken ");
    	
		Intent th_intentUVResult = new Intent();
        Bundle bundle_uvResult = new Bundle();
		TimeUtil.timeStart(" setUVToken (Auth_Reg / Auth_Sign Process) ");
        
        byte[] resp = null;
        // If building the response fails, a dialog is shown and the method returns without sending
        // a result. The dialog's button then finishes the activity with all failure flags false,
        // and finishActivity also performs the syncNotifyAll that is skipped here.
        try {
	        //1-1. 응답 TLV 생성
			resp = createResponseTlv(uvUpdate);
		} catch (Exception e) {
			e.printStackTrace();	
			// A null exception message becomes an empty string so the contains checks below cannot
			// throw; two known messages get their own dialog texts, and everything else gets the
			// generic unknown-error text.
			String errorMsg = e.getMessage() != null ? e.getMessage() : "";
			if(errorMsg.contains("CAN NOT FIND Attestation FullKey")){
				String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
				this.ShowDialog(this, title, "Attestation FullKey를 찾을 수 없습니다.");
				return;
			}
			if(errorMsg.contains("Attestation PartKey Decrypt Error")){
				String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
				this.ShowDialog(this, title, "인증장치와 보안강화키가 일치하지 않습니다.");
				return;
			}

			String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
			this.ShowDialog(this, title, isKorean ? ErrorMessages.unknownErrorKo : ErrorMessages.unknownError);
			return;
		}	
	
		//1-2. UV 토큰 생성/업데이트
		byte[] uvtoken = null;
		
		// Registration issues a fresh token, while authentication takes the token carried in
		// cmdTlv and stores it. Either way, a null result is treated below as an internal error.
		if (opType == 0) {
			FAuthLog.debug(className,"[UserLocal_Normal_Activity] 등록 setUVToken and update start");
			uvtoken = UserVerificationTokenHelper.issueUserVerificationToken(this);
		}
		else {
			FAuthLog.debug(className,"[UserLocal_Normal_Activity] 인증 setUVToken and update start");
			
			Auth_Sign authSign = new Auth_Sign();
			byte[] uvToken = authSign.getReqUVToken(this, cmdTlv);
			
			uvtoken = UserVerificationTokenHelper.storeUserVerificationToken(this, uvToken);
			
			FAuthLog.debug(className,"[UserLocal_Normal_Activity] 인증 setUVToken and update end ");		
		}
		
		// asmKeyHandler is assigned only on the registration path, so this notification is skipped
		// for authentication.
		if(asmKeyHandler != null) {
			asmKeyHandler.syncNotifyAll();
		}
		
		//1-3. process에서 얻은 resp(resp가 fallbackResponse(byte[] { 0x16, 0x9, 0x20 } 와 같으면 에러임)가 문제없으면 result에 로컬인증처리완료를 설정 
		if(uvtoken != null){
			FAuthLog.debug(className,"[UserLocal_Normal_Activity]  uvToken is not null ");

			if(resp != null){
				// A three-byte response whose last two bytes match fallbackResponse sets
				// Key_AttestationKey, yet the result still reports userverification true and
				// carries that response as bundle_respTLV.
				if(resp.length == 3 && resp[1] == fallbackResponse[1] && resp[2] == fallbackResponse[2]) {
					bundle_uvResult.putBoolean("Key_AttestationKey", true);
					FAuthLog.debug(className,"[UserLocal_Normal_Activity]  Key_Error_AttestationKey true  ");
				}
			}

			bundle_uvResult.putBoolean("usercancel", false);
			bundle_uvResult.putBoolean("internalerror", false);
	        bundle_uvResult.putBoolean("userverification", true);
	        bundle_uvResult.putByteArray("uvtoken", uvtoken);
			bundle_uvResult.putByteArray("bundle_respTLV", resp);
		}	
		else {
			FAuthLog.debug(className,"[UserLocal_Normal_Activity]  uvToken is null ");
	        bundle_uvResult.putBoolean("usercancel", false);
	        bundle_uvResult.putBoolean("internalerror", true);
	        String msg = "인증장치 내부 에러가 발생하였습니다.";
			Toast toast = Toast.makeText(UserLocal_Normal_Activity.this, msg, Toast.LENGTH_SHORT);
			toast.show();
		}

        th_intentUVResult.putExtra("bundle_uvresult", bundle_uvResult);
        
        //1-4. 결과를 호출자에게 전달
		FAuthLog.debug(className, "[UserLocal_Normal_Activity] UserLocal_Normal_Activity 완료 후 콜백 ");
  		// The result is sent through resultSender with the stored request code, then the activity
  		// closes with no transition animation.
  		resultSender.setResult(requestCode, RESULT_OK, th_intentUVResult);
  		
  		TimeUtil.timeEnd(" setUVToken (Auth_Reg / Auth_Sign Process) ");
  		this.finish();
  		overridePendingTransition(0,0);       	
    }

	/**
	 * Stored statically and applied to each wrapper that startVerification builds, so a change
	 * takes effect on the next verification, not the current one.
	 */
	public static void setShowAuthViewCallback(ShowAuthViewCallback callback){
		showAuthViewCallback = callback;
	}

	/**
	 * Builds a new wrapper, sets its method from verifyType, then checks the device state. A
	 * usable user starts verification. Missing enrolment shows a dialog for fingerprint (its code
	 * 12 later requests enrolment), starts enrolment for registration, or ends authentication with
	 * notRegistAuth. Any other state shows the EnableDevice dialog.
	 */
	private void startVerification() throws ClassNotFoundException{
		//인증처리 시작 - 결과는 authCallback에서 핸들링
			authWrapper = new AuthWrapper(this,authCallback);
			authWrapper.setFullScreenType(fullScreenType);
			authWrapper.setShowAuthViewCallback(showAuthViewCallback);
			
            if (verifyType == 2) {
            	FAuthLog.debug(className, "VerifyType : FingerPrint("+verifyType+")");
            	authWrapper.setUserVerificationType(AuthUtill.AUTH_FINGER);
            } 
            else if (verifyType == 128) {
            	FAuthLog.debug(className, "VerifyType : Pattern("+verifyType+")");
            	authWrapper.setUserVerificationType(AuthUtill.AUTH_PATTERN);
            } 
            else if (verifyType == 4) {
            	FAuthLog.debug(className, "VerifyType : PassCode("+verifyType+")");
            	authWrapper.setUserVerificationType(AuthUtill.AUTH_PASSCODE);
            } 
            else if(verifyType == 8){
				FAuthLog.debug(className, "VerifyType : VoicePrint("+verifyType+")");
				authWrapper.setUserVerificationType(AuthUtill.AUTH_VOICE);
			}
            else {
     			String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
    			String msg = getString(AuthenticatorHelper.getStringResourceId(this, "CannotUseFingerPrint"));
    			ShowDialog(UserLocal_Normal_Activity.this, title, msg);
    			return;
            }
		    
				int authState = authWrapper.checkAuthState();//인증장치의 지문인식여부 획득 및 등록된 지문이 있는지 여부 획득

				FAuthLog.debug("TIME", ">>>>>>>6Finger Open>>>>>>>>>>");
				switch (authState){
					case AuthUtill.STATE_ABLE_USER:
		      			//로컬인증 요청
		      			//액션 콜백 객체 설정
					    authWrapper.setFingerStateCheck(checkBioState, fingerAlias);
		      			authWrapper.setRequestOpType(opType);

		      			//인증요청
		      			authWrapper.reqVerify();	      			
		      			FAuthLog.debug(className,"[UserLocalVerificationActivity] 인증장치 인증 요청  ");
		      			return;
					case AuthUtill.STATE_NEED_REGI_AUTH:
							if (verifyType == 2) {
								String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
								String msg = getString(AuthenticatorHelper.getStringResourceId(this, "fip_m_notreg"));
								// Result code 12 makes alertListener call reqRegVerification once
								// the user presses the button, so fingerprint enrolment is
								// requested only after the notice is read.
								ShowDialog(UserLocal_Normal_Activity.this, title, msg, (short) 12);
							}
							else{
								//0일 경우 로컬 생체인증창 등록
								if(opType == 0){
									authWrapper.reqRegVerification();
									FAuthLog.debug(className,"[UserLocalVerificationActivity] 인증장치 등록 요청 : ");
								}
								else{//1일 경우 등록이 안됬다고 Activity 종료
									// Calling alertListener directly with 0 skips any dialog and
									// finishes with mNotRegistAuth true.
									notRegistAuth = true;
									alertListener.onResult((short) 0);
								}

							}
						break;
					case AuthUtill.STATE_UNABLE_USER:
						String title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
						String msg = getString(AuthenticatorHelper.getStringResourceId(this, "EnableDevice"));
						ShowDialog(UserLocal_Normal_Activity.this, title, msg);
						break;
					default:
						title = getString(AuthenticatorHelper.getStringResourceId(this, "AlertTitle"));
						msg = getString(AuthenticatorHelper.getStringResourceId(this, "EnableDevice"));
						ShowDialog(UserLocal_Normal_Activity.this, title, msg);
						break;
				}
	}
	
    
    /**
     * Static cleanup that needs no instance. It ends any open transaction on both DB helpers and
     * stops the wrapper from the most recent startVerification.
     */
    public static void onStopLocalVerify(){    
    	//1. DB를 열었는지 확인하고 열었다면 트랜잭션을 끝냅니다.
    	if(authDbHelper != null) {
    		if(authDbHelper.isTransaction()){
    			authDbHelper.endTransaction();
    		}
    	}
    	
    	if(asmDbHelper != null) {
    		if(asmDbHelper.isTransaction()){
    			asmDbHelper.endTransaction();
    		}
    	}    	
        
        //2. 열었다면 생체인증장치 사용중지로 변경 (e.g. User가 인증창에서 단말 홈버튼을 누르는 경우)
        if(authWrapper != null) {
        	FAuthLog.debug("TAG", ">>>>> Local Verify Process Stop");
        		authWrapper.stopVerifyProcess();
        }  
     }
    
    /**
     * Receives verification and enrolment results. Most failure messages set one flag and go
     * through alertListener with code 0, which finishes the activity.
     */
    private Auth_callback authCallback = new Auth_callback() {
  		
  		@Override
  		public void onResultVerify(boolean resultResult, String msg) {
			FAuthLog.debug(className, "[UserLocalVerificationActivity] 인증장치 인증 완료 : "+msg);	
  			if(resultResult){
	      		//2-1. 인증장치 인증이 성공이면  
				FAuthLog.debug(className,"onResultVerify Start");
      			TimeUtil.timeEnd(" 인증장치 인증 완료 ",true);      		
	      		
				FAuthLog.debug(className,"일반FIDO 요청");
				//SDK 24 미만에서는 잠시 지연 후 처리
				if (Build.VERSION.SDK_INT < 24) {
					// new Handler() binds to the calling thread's looper, so on this path the
					// callback must arrive on a thread that has one.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							setUVToken(null);
						}
					}, 100);
				}else{
					setUVToken(null);
				}

				return;
	        	
  			} else if (resultResult == false && msg.equalsIgnoreCase("AuthResult_UserCancel")) {
  				//인증창 취소
				userCancel = true;
	        	alertListener.onResult((short)0);
	        	return;
	        	
	        } else if (resultResult == false && msg.equalsIgnoreCase("AuthResult_TimeOut")) {
  				//타임아웃
				userCancel = true;
	        	alertListener.onResult((short)0);
	        	return;
  			} else if(resultResult == false && msg.equalsIgnoreCase("AuthResult_MaxLockCountOver")) {
  				maxLockOver = true;
  				alertListener.onResult((short) 0);
  				return;
  			} else if(resultResult == false && msg.equalsIgnoreCase("AuthResult_IngnoreMaxLockCountSet")) {
  				ignoreMaxLockCountSet = true;
  				alertListener.onResult((short) 0);
				return;
  			} else if(resultResult == false && msg.equalsIgnoreCase("AuthResult_ResetCallback")) {
  				selectReReg = true;
  				alertListener.onResult((short) 0);
				return; 			
  			} else if(resultResult == false && msg.equalsIgnoreCase("AuthResult_FingerChange")) {
  				fingerChange = true;
  				alertListener.onResult((short) 0);
				return; 			
  			} else if (resultResult == false && msg.equalsIgnoreCase("AuthResult_Locking_Wait")) {
				// Unlike the other cases, this finishes directly instead of going through
				// alertListener, reporting notMatchFinger true.
				notMatchFinger = true;	//대기시간이 남은 상태로 창이 종료됨
  				finishActivity();
  				return;
  			} 
    			
  			String errorMsg = msg;  			
  			int errorCode = -1;
  			
  			// Other messages may end in /code. For example, "Sensor error/9" gives the text
  			// "Sensor error" and code 9, which sets fingerLock; a missing or non-numeric code
  			// stays -1 and sets internalError.
  			int index = msg.lastIndexOf("/");
  			if (index != -1) {
  				errorMsg = msg.substring(0, index);
  				try {
  					errorCode = Integer.parseInt(msg.substring(index + 1));
  				}
  				catch (Exception e) {
  					//do nothing
  				}
  			}
  			
  			if(errorCode == 9){
  				fingerLock = true;
  			} else {
  				internalError = true;
  			}
  			
  			String title = getString(AuthenticatorHelper.getStringResourceId(UserLocal_Normal_Activity.this, "AlertTitle"));
  			String desc = errorMsg;
  			// The dialog's button then finishes the activity, carrying the flag set above.
  			ShowDialog(UserLocal_Normal_Activity.this, title, desc);
  			return;
  			
  		}

		@Override
		public void onResultRegister(boolean resultRegister, String msg) {
			TimeUtil.timeEnd(" 인증장치 등록 완료 ", true);
			FAuthLog.debug(className,"[UserLocalVerificationActivity] 인증장치 등록 완료 : "+msg);
			if (resultRegister) {
				//1-1. 성공이면 등록시도 
				FAuthLog.debug(className,"일반FIDO 요청");
				if (Build.VERSION.SDK_INT < 24) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							setUVToken(null);
						}
					}, 100);
				}else{
					setUVToken(null);
				}
				return;
			} else if(resultRegister == false && msg != null && msg.equalsIgnoreCase("AuthResult_RegiFail")) {
				//패턴 인증장치는 남은 횟수만큼 등록 재시도
				if(verifyType == 128 && regiRetryCount >= 0) {
					regiRetryCount--;
					authWrapper.reqRegVerification();
					return;
				}
				
				//그 외 검증장치에서 등록실패가 발생할 경우
				userCancel = true;
		      	alertListener.onResult((short)0);
				return;				
			} else if(resultRegister == false && msg != null && msg.equalsIgnoreCase("AuthResult_ResetCallback")) {
	  			selectReReg = true;
	  			alertListener.onResult((short) 0);
				return;  				
			} else {
				userCancel = true;
		      	alertListener.onResult((short)0);
				return;
			}
		}
    };   
	
    /* 시작 : AlertDialog **/
    private AlertDialogFragment.ResultListener alertListener = new AlertDialogFragment.ResultListener() {
		
  		// Code 1004 restarts verification with a new wrapper, 12 requests enrolment on the
  		// existing wrapper, and any other code, including the 0 used by most dialogs, finishes the
  		// activity.
  		@Override public void onResult(short resultCode) {
  			if (resultCode == 1004) {
  				try {
  					startVerification();
  				} catch (ClassNotFoundException e) {
  					e.printStackTrace();
  					String errorMsg = "An error has occurred in the local authentication device.\nplease check it again.(3"+e.getMessage()+")";
  					if (isKorean) {
  						errorMsg = "로컬인증장치에 오류가 발생하였습니다.\n확인 후 다시 이용해 주세요."+"("+e.getMessage()+")";
  					}
  					String title = getString(AuthenticatorHelper.getStringResourceId(UserLocal_Normal_Activity.this, "AlertTitle"));
  					ShowDialog(UserLocal_Normal_Activity.this, title, errorMsg);
  				}
 			} else if (resultCode == 12) {	//미등록 - 등록 요청
 				authWrapper.reqRegVerification();
 			} else {
		  		finishActivity();
  			}
  		}
    };

    /**
     * Notifies the key handler first, as setUVToken does, then sends a result whose keys carry the
     * failure flags; notMatchPW and notRegiFinger are always false.
     */
    public void finishActivity(){
    	if(asmKeyHandler != null) {
			asmKeyHandler.syncNotifyAll();
		}
		
        Intent th_intentUVResult = new Intent();
        Bundle bundle_uvResult = new Bundle();
        
        //실패 원인을 콜백으로 전달함
        bundle_uvResult.putBoolean("notMatchPW", false);
        bundle_uvResult.putBoolean("notRegiFinger", false);            
        bundle_uvResult.putBoolean("notMatchFinger", notMatchFinger);
        bundle_uvResult.putBoolean("mNotRegistAuth", notRegistAuth);

        bundle_uvResult.putBoolean("usercancel", userCancel);
        bundle_uvResult.putBoolean("internalerror", internalError);
        bundle_uvResult.putBoolean("selectrereg", selectReReg);
        bundle_uvResult.putBoolean("fingerChange", fingerChange);
        bundle_uvResult.putBoolean("maxLockOver", maxLockOver);
        bundle_uvResult.putBoolean("ignoreMaxLockCountSet", ignoreMaxLockCountSet);
        bundle_uvResult.putBoolean("fingerLock", fingerLock);

        th_intentUVResult.putExtra("bundle_uvresult", bundle_uvResult);
        resultSender.setResult(requestCode, RESULT_OK, th_intentUVResult);
	  	finish();
	  	overridePendingTransition(0,0);       	
    }
    
    /* Alert Dialog **/
	public void ShowDialog(Activity activity, String title, String message) {
		ShowDialog(activity, title, message, (short) 0);
	}
	
	/* Alert Dialog **/
	public void ShowDialog(Activity activity, String title, String message, short resultCode){
        // Each call creates a new fragment. Because it is not cancelable, back or an outside touch
        // cannot close it, so the button and its result code are the only way forward.
        AlertDialogFragment alertDialog = new AlertDialogFragment(title, message, resultCode, alertListener);
        alertDialog.setCancelable(false);
        alertDialog.show(this.getFragmentManager(), "Auth_LocalAlert");
	}
	
	/**
	 * Every key press is reported as unhandled, without passing through the superclass handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onResume() {
		// Suppresses the transition animation when the activity comes to the front, just as
		// finishing does when it leaves.
		overridePendingTransition(0,0);
		super.onResume();
	}
}
