package com.dream.magic.fido.rpsdk.client;

import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.asm.api.ASMGetInfoHandler;
import com.dream.magic.fido.authenticator.common.FidoLibrary;
import com.dream.magic.fido.authenticator.local.kfido.KFIDOCertInfo;
import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.util.FidoCallback;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.util.ForcedFlag;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds the Dereg intent and starts the SDK flow. Results come back through the static
 * mTransCallback and are forwarded to the caller's callback with REQUEST_CODE_DEREG.
 */
public class Deregistration {
	
	private Context context = null;
	
	private FIDOCallbackResult callback = null;
	/**
	 * 1001 is also what the three-argument constructor sets.
	 */
	private int fidoType = MAGIC_FIDO_TYPE.FIDO;
	public static FidoCallback mTransCallback = null;
	private MagicFIDOUtil fidoUtil = null;
	
	/**
	 * 접속서버 URL, Timeout들
	 */
	private String requestUrl = null;
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	
	/**
	 * 대기시 프로그레스 다이얼로그를 보여줘야 하는지 Flag (기본값은 보여주지 않는다.)
	 */
	private boolean useDialog = false;
	
	private KCertificateInfo []certInfos = null;
	private String authCode = null;
	private Token[] tokens = null;
	
	/**
	 * RP 선정화를 적용하기 위한 Object
	 */
	private AuthInstallPolicy installPolicy = null;
	
	/**
	 * 트랜잭션 진행관련 플래그
	 */
	private static boolean inProgress = false;
	
	/**
	 * 토큰에서 얻은 사용자 Id
	 */
	private String userId = null;
	
	/**
	 * FIDO 블랙리스트 관련  Object
	 */
	private ResourceStrings blackList = null;
	
	/**
	 * 기본생성자
	 * 
	 * @param  context 엑티비티 컨텍스트
	 * @param  callback FIDO 모듈 콜백
	 * @param  requestUrl FIDO 서버와 통신을 위한 FIDO 모듈 Default 서버 URL
	 */
	public Deregistration( Context context, final FIDOCallbackResult callback, final String requestUrl  ){
		FidoLogger.log(getClass().getSimpleName(), "[Deregistration] ===== Deregistration 생성 ======");
		this.context = context;
		this.callback = callback;
		this.fidoType = MAGIC_FIDO_TYPE.FIDO;
		this.requestUrl = requestUrl;
		this.fidoUtil = new MagicFIDOUtil(this.context);
		this.installPolicy = AuthInstallPolicy.getInstance(this.context);
		// Clears any certificate remembered from an earlier transaction.
		ASMGetInfoHandler.clearLastUsedCert();
	}
	
	/**
	 * 네트워크 전송관련 초기값 설정
	 * 
	 * @param connectionTimeout 서버 접속 타임아웃
	 * @param readTimeout 응답 타임아웃
	 */
	public void setNetworkTimeout( int connectionTimeout, int readTimeout ){
		this.connectTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
	}
	
	/**
	 * FIDO 모듈에서 진행사항을 알리기 위해 Progress Circle 사용 설정
	 */
	public void disUseWaitDialog() {
		// Sets useDialog to true, so the "useDialog" extra is added to the intent.
		this.useDialog = true;
	}
	
	/**
	 * 서버에서 받은 토큰 정보를 돌려준다.
	 * 
	 * @return String 첫번째 토큰 값
	 */
	public String getToken() {
		// Returns the first token received, whatever its type. It is null until onTokens has run.
		if (tokens == null)
			return null;
		else
			return tokens[0].getValue();
	}
	
	public String getUserID() {
		return this.userId;
	}
	
	/**
	 * 제조사 블랙리스트를 지정
	 * 
	 * @param deviceList FIDO 블랙(차단)디바이스리스트
	 */
	public void setFIDOBlackDeviceList(ArrayList<String> deviceList) {
		this.blackList = new ResourceStrings();
		this.blackList.setBlackDeviceList(deviceList);
	}
	
	/**
	 * RP 사용 인증서 설정
	 * 
	 * @param authenticators Integer... AUTH_ID 값 배열 
	 */
	public void setInstallAuthenticatorByPolicy( int ... authenticators ) {
		this.installPolicy.installPolicies(authenticators);
	}

	/**
	 * FIDO 해지를 진행한다.
	 * 
	 * @param contextKey FIDO 해지 진행에 필요한 선정보 삽입Table
	 */
	public void startDeregistration( Hashtable<Object,Object> contextKey ){
		FidoLogger.log(getClass().getSimpleName(),	"[Deregistration] call startDeregistration");
		startDeregistrationStage( contextKey, false, false );
	}

	/**
	 * 모든 인증수단에 대해 FIDO 해지를 진행한다.
	 * 
	 * @param contextKey FIDO 해지 진행에 필요한 선정보 삽입Table
	 */
	public void startDeregistrationAll( Hashtable<Object,Object> contextKey ){
		FidoLogger.log(getClass().getSimpleName(),	"[Deregistration] call startDeregistrationAll");
		startDeregistrationStage( contextKey, false, true );
	}

	/**
	 * 모든 디바이스, 모든 인증수단에 대해 FIDO 해지를 진행한다.
	 * 
	 * @param contextKey FIDO 해지 진행에 필요한 선정보 삽입Table
	 */
	public void startDeregistrationAllDevice( Hashtable<Object,Object> contextKey  ){
		FidoLogger.log(getClass().getSimpleName(),"[Deregistration] call startDeregistrationAllDevice");
		startDeregistrationStage( contextKey, true, true );
	}

	/**
	 * Dereg passes (false, false), All passes (false, true) and AllDevice passes (true, true) as
	 * allDevice and allAuth.
	 */
	private void startDeregistrationStage( Hashtable<Object,Object> contextKey, boolean allDeviceDeRegi, boolean allAuthDeRegi ){

		// Drops the previous transaction's certificate choice so it cannot carry into this one.
		ASMGetInfoHandler.clearLastUsedCert();
		FidoLibrary.getInstance().setSelectedCert(null);
		if( contextKey != null ){
			CheckAuthTime.setFidoStartTime(contextKey.toString());
		}
		FidoLogger.log(getClass().getSimpleName(),	"[Deregistration]  startDeregistrationFirstStage  ");
		// A null table fails fast with ERROR_INVALID_PARAMETER, before anything is started.
		if( contextKey == null ){
			callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_DEREG, false, new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, "RPContext Table is NULL"));
			return;
		}
		
		// FIDO가 지원 가능한 디바이스인지 체크후, 불가능한 경우 콜백처리
		if( fidoUtil.getAvailableTypes() == 0 ){
			callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_DEREG, false, new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(this.context, "CANNOT_USE_FIDO")));
			return;
		}
		
		// mTransCallback is static and replaced on every started call. It is set after the
		// inProgress check.
		if (inProgress) {
			return;
		}
		mTransCallback = new FidoCallback() {
			@Override
			public void onComplete(boolean bResult, FidoResult fidoResult) {
				
				// Logging is guarded so that a null fidoResult still reaches the flag reset and
				// the callback.
				try{
					FidoLogger.log(getClass().getSimpleName(), "[Deregistration] onFidoResult Callback " + fidoResult.getDescription() + " ( " + fidoResult.getErrorCode() + " )" );
				}catch( Exception e){
					e.printStackTrace();
				}
				
				// inProgress is private and cleared only here. Until a flow completes, later
				// starts from any instance do not launch the SDK.
				inProgress = false;
				ForcedFlag.endFrocedCancel();
				
				FidoLogger.log("TIME", ">>>>>>>10" + "Dereg" + " END>>>>>>>>>>");
				callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_DEREG, bResult, fidoResult);
			}

			@Override
			public void onCertificates(KCertificateInfo[] certInfos) {
				Deregistration.this.certInfos = certInfos;
			}
			
			@Override
			public void onMessage(String message) {
				Deregistration.this.authCode = message;
				
			}

			@Override
			public void onBytes(byte[] bytes) {
			}
			
			@Override
			public void onByteList(ArrayList<byte[]> bytes) {
			}
			
			@Override
			public void onTokens(Token[] tokens) {
				Deregistration.this.tokens = tokens;
				// The user ID is taken from the JWT token and stays null when there is none.
				userId  = CommonFunc.getUserIdFromToken(Deregistration.this.tokens);
			}

		};

		if( contextKey.containsKey(ContextKeys.KEY_USERID) ){
			KFIDOCertInfo[] certInfos = null;
			// The last-used certificate is preset only when exactly one certificate matches the
			// user name. With zero or several matches nothing is preset.
			if( (certInfos = getRegistedCertListWithUserID( (String)contextKey.get(ContextKeys.KEY_USERID))) != null && certInfos.length == 1 ){
				ASMGetInfoHandler.setLastUsedCert(certInfos[0].getCertificate());
			}
		}
			
		Intent intent = new Intent();
		intent.putExtra("fidoType", this.fidoType);
		intent.putExtra("opCode", "Dereg");
		intent.putExtra("contextKey", contextKey);
		intent.putExtra("allDevice", allDeviceDeRegi);
		intent.putExtra("allAuth", allAuthDeRegi);
		intent.putExtra("conTimeOut", this.connectTimeout);
		intent.putExtra("readTimeOut", this.readTimeout);
		intent.putExtra("reqURL", this.requestUrl);
		
		// The extra is added only when the dialog is enabled.
		if( this.useDialog == true ){
			intent.putExtra("useDialog", this.useDialog);
		}
		
		// Only one deregistration runs at a time. A call made while one is running returns without
		// starting a flow or sending a callback.
		if (!inProgress) {
			inProgress = true;
			FidoSdkStarter fidoSdk = new FidoSdkStarter(this.context);
			fidoSdk.startFidoSdk(intent);	
		}
	}
	
	public byte[] getLastUsedCert(){
		return ASMGetInfoHandler.getLastUsedCert();
	}

	/**
	 * 기본생성자
	 * 
	 * @param  context 엑티비티 컨텍스트
	 * @param  fidoType FIDO 타입
	 * @param  callback FIDO 모듈 콜백
	 * @param  requestUrl FIDO 서버와 통신을 위한 FIDO 모듈 Default 서버 URL
	 */
	public Deregistration( Context context , int fidoType, final FIDOCallbackResult callback, final String requestUrl  ){
		this.context = context;
		this.callback = callback;
		this.fidoType = fidoType;
		this.requestUrl = requestUrl;
		this.fidoUtil = new MagicFIDOUtil(this.context);
		this.installPolicy = AuthInstallPolicy.getInstance(this.context);
		ASMGetInfoHandler.clearLastUsedCert();
	}


	public KFIDOCertInfo[] getRegistedCertListWithUserID(String userName){
		FidoSdkStarter fidoSdk = new FidoSdkStarter(this.context);
		return fidoSdk.getCertListWithUserName(userName);
	}

}
