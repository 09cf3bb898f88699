/*
 * Turns a FIDO request Intent into one registration, authentication, deregistration or
 * discover-data run, and also lists the signing certificates kept in the ASM database.
 * startFidoSdk checks permissions, reads the extras, adds device data to the caller's context
 * table, creates a handler chosen by intentType or opCode and sends it its first message. Results
 * from the ASM processor, the UAF client and AsmListActivity come back through three callbacks
 * into dispatchResult. dispatchResult hands the Intent to that same handler and sends the next
 * step message chosen by request code. startFidoSdk must therefore run before any callback fires,
 * because opCode, intentType and handler are only set there. getCertList and
 * getCertListWithUserName build KFIDOCertInfo objects through toCertInfo.
 */
package com.dream.magic.fido.rpsdk.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.utility.RawKeyHandle;
import com.dream.magic.fido.authenticator.local.kfido.KFIDOCertInfo;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.DeregistrationHandler;
import com.dream.magic.fido.rpsdk.FidoAuthHandler;
import com.dream.magic.fido.rpsdk.RegistrationHandler;
import com.dream.magic.fido.rpsdk.TransactionHandler;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.PhonePermissionChecker;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.etc.TimeUtil;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

public final class FidoSdkStarter {

	public static int requestCounter = 0;
	/**
	 * Set by startFidoSdk and read by the callbacks and dispatchResult to pick the handler cast;
	 * compared ignoring case with "Reg", "Auth" and "Dereg", and still null if a callback arrives
	 * before startFidoSdk.
	 */
	private String opCode = null;
	/**
	 * Holds the one handler created by the latest startFidoSdk call; dispatchResult casts it by
	 * opCode or intentType, so these fields must stay in step with the handler's real type.
	 */
	private Handler handler = null;
	private int fidoType = 0;
	/**
	 * Stays -1 unless the Intent supplies intentType; the value 87 sends both startFidoSdk and
	 * dispatchResult to TransactionHandler before opCode is checked.
	 */
	private int intentType = -1;

	private Context context = null;
	private String logTag = "FidoSDK";

	/**
	 * Filled only by setCheckBioState and passed to FidoAuthHandler.setDivideAuthStep, so the
	 * setter has to be called before startFidoSdk to affect an Auth request.
	 */
	private boolean checkBioState = false;
	
	/*
	 * ASMProcessor 에서 리턴받는 결과를 dispatchResult 로 전달하는 콜백
	 */
	private ASMProcessor.ASMProcessorResultCallback asmCallback = new ASMProcessor.ASMProcessorResultCallback() {
		
		// Only requestCode and the result Intent are forwarded; resultCode is not used here.
		@Override
		public void onASMProcessorResult(int requestCode, int resultCode, Intent data) {
			dispatchResult(requestCode, data);	
		}
	};

	/*
	 * UAFClient 에서 리턴받는 결과를 처리하는 콜백
	 */
	private UAFClient.UAFClientFinishCallback uafCallback = new UAFClient.UAFClientFinishCallback() {

		@Override
		public void onResultCallback(int requestCode, int resultCode, Intent data) {
			
			// When FirstReadySuccess is true, an Auth request reports code 10 (AUTH_READY_SUCCESS)
			// to Authentication's callback with false and the result is not dispatched; for other
			// opCodes the result is dropped.
			boolean uafParamsReady = data.getBooleanExtra("FirstReadySuccess", false);
			if(uafParamsReady) {
				
				if(opCode.equalsIgnoreCase("Auth")) {
					Authentication.mTransCallback.onComplete(false, new FidoResult(10,
							ResourceStrings.getResourceString(context, "AUTH_READY_SUCCESS")));
				}
			}
			else {
				// Any other UAF client result goes into the handler's step sequence.
				dispatchResult(requestCode, data);	
			}
		}
	};
	

	/*
	 * AsmListActivity 의 결과를 dispatchResult 로 전달하는 콜백
	 */
	private AsmListActivity.AsmListActivityCallback asmListCallback = new AsmListActivity.AsmListActivityCallback() {

		@Override
		public void onAsmListResult(int requestCode, int resultCode, Intent data) {
			dispatchResult(requestCode, data);	
		}
	};


	/*
	 * FidoSdkStarter 생성자
	 * 
	 * @param context FidoSdkStarter 를 호출한 app의 context 정보
	 */
	public FidoSdkStarter(Context con){
		// The context is reused for the permission check, resource strings, SharedPreferences and
		// the ASM and authenticator databases.
		context = con;
	}
	
	
	/**
	 * Fido 작업 요청 intent 를 처리하는 메소드.
	 * 
	 * @param data
	 * 		Fido 작업 요청한 intent.
	 * 		data 에 포함된 Fido 작업 요청 방식에 따라 적당한 작업으로 분기한다.
	 * 
	 * 		사용되는 extra 키:
	 * 					opCode, fidoType, conTimeOut, readTimeOut, reqURL, resURL,
	 * 					contextKey, checkBioState, allAuth, allDevice, tobeData,
	 * 					useDialog, kCert, localRetry, intentType
	 */
	@SuppressWarnings("unchecked")
	public final void startFidoSdk(Intent data){

		FidoLogger.log(logTag, "[FidoSDKActivity] ======== [FidoSDK] startFIDOSDK ======== ");

		PhonePermissionChecker checker = new PhonePermissionChecker();
		int toRegPermission = checker.checkPermissions(context);

		// Any checker result other than 312 ends the request here with
		// ERROR_UNACCEPTED_PERMISSION, sent to the callback matching opCode; an opCode outside the
		// three names gets no callback at all.
		if(toRegPermission != 312) {
			opCode = data.getStringExtra("opCode");

			FidoResult fidoResult = new FidoResult(FidoResult.ERROR_UNACCEPTED_PERMISSION,
					ResourceStrings.getResourceString(context, "UNACCEPTED_PERMISSION"));

			if(opCode.equalsIgnoreCase("Reg")) {
				Registration.mTransCallback.onComplete(false, fidoResult);
			}else if(opCode.equalsIgnoreCase("Auth")) {
				Authentication.mTransCallback.onComplete(false, fidoResult);
			}else if(opCode.equalsIgnoreCase("Dereg")) {
				Deregistration.mTransCallback.onComplete(false, fidoResult);
			}
			return;
		}

		TimeUtil.timeStart("FidoSDKActivity");
		// fidoType defaults to MAGIC_FIDO_TYPE.FIDO; only KFIDO makes kCert and tobeData get read
		// below.
		fidoType = data.getIntExtra("fidoType", MAGIC_FIDO_TYPE.FIDO);
		opCode = data.getStringExtra("opCode");

		/*
		 *  network 연결 타임아웃 시간.
		 *  단위는 ms.
		 */
		KFIDOType.mConnectTimeOut = data.getIntExtra("conTimeOut", 30000);

		/*
		 *  network read 타임아웃 시간.
		 *  단위는 ms.
		 */
		KFIDOType.mReadTimeOut = data.getIntExtra("readTimeOut", 30000);

		String uri = data.getStringExtra("reqURL");
		String resURL = data.getStringExtra("resURL");
		data.getBooleanExtra("checkBioState", false);
		// The contextKey Hashtable taken from the Intent is changed in place by the steps below,
		// and a missing extra leaves it null so the first containsKey call throws.
		Hashtable mContextTable = (Hashtable)data.getSerializableExtra("contextKey");

		// Device fields are added only when the caller left them out; for example, Android release
		// 13 gives deviceOS "A|13".
		if((mContextTable.containsKey("deviceModel") == false)) {
			mContextTable.put("deviceModel",Build.MODEL);
		}
		if((mContextTable.containsKey("deviceOS") == false)) {
			mContextTable.put("deviceOS", new StringBuilder().append("A|").append(Build.VERSION.RELEASE).toString());
		}

		// allAuth 요청 시 모든 인증기를 해지하도록 사용자 정보에 deregall 값을 넣는다.
		boolean isDeregAllAuth = data.getBooleanExtra("allAuth", false);
		if(isDeregAllAuth) {
			mContextTable.put("deregall", "true");
		}

		/*
		 * deviceId 처리 관련 로직.
		 * 1. 모든 기기(서버에 등록된 모든 기기)의 인증기를 리스트로 출력하기 위해 deviceId 값을 지우는 경우.
		 * 2. 현재 기기에서의 인증기를 리스트로 출력하기 위해 deviceId 설정하여 회원 식별하는 경우.
		 *    일반적인 인증, 등록, 삭제 모두 해당됨.
		 */
		boolean isDeviceId = data.getBooleanExtra("allDevice", false);
		// allDevice replaces any caller-supplied deviceId with an empty string.
		if(isDeviceId) {
			mContextTable.put("deviceId", "");
		} else {
			// makeDeviceId runs before the check below, so the derived ID is cached in preferences
			// even when the caller's deviceId is kept.
			String deviceID = makeDeviceId();

			// A Hashtable cannot hold null values, so this test comes down to whether the caller
			// already supplied deviceId; if so it is kept and only logged.
			if(mContextTable.containsKey("deviceId") && (mContextTable.containsKey("deviceId") == false || mContextTable.get("deviceId") != null)){
				Object oldID = mContextTable.get("deviceId");
				FidoLogger.log("FIDOSDKActivity", "111  mContextTable deviceId : " + oldID);
			} else {
				// The derived ID is stored only when it is non-null.
				if(deviceID != null){ 
					FidoLogger.log("FIDOSDKActivity","설정된 deviceID : " + deviceID);
					mContextTable.put("deviceId", deviceID);
				}
			}
		}

		{
			Object oldID = mContextTable.get("deviceId");
			FidoLogger.log("FIDOSDKActivity", "222 mContextTable deviceId : " + oldID);
		}
		
		String kCert = null;
		ArrayList tobeData = null;
		// For plain FIDO, kCert and tobeData stay null when they are passed to the handlers.
		if(fidoType == MAGIC_FIDO_TYPE.KFIDO) {
			kCert = data.getStringExtra("kCert");
			tobeData = (ArrayList)data.getSerializableExtra("tobeData");
		}

		// When useDialog is true, each handler is told to suppress its own UI through
		// disableProgress, disableUserInterface or disableUi.
		boolean userInterface = data.getBooleanExtra("useDialog", false);
		// localRetry bytes reach the Reg and Auth handlers through setReqAuthExt; the Dereg
		// handler does not receive them.
		byte[] retryAuthenticator = data.getByteArrayExtra("localRetry");
		intentType = data.getIntExtra("intentType", -1);
		/*
		 * DiscoverData 조회 Handler 처리 
		 */
		if(intentType == 87) {
			FidoLogger.log(this.getClass().getSimpleName(), "[FidoSDKActivity] Send  SDKDiscoverHandler" );
			// The discover path starts the handler at message 0, while the Reg, Auth and Dereg
			// handlers start at message 1.
			handler = new TransactionHandler(context, opCode, uafCallback);
			((TransactionHandler)handler).sendEmptyMessage(0);
		} else if(opCode.equalsIgnoreCase("Reg")) {

			TimeUtil.timeEnd("FidoSDKActivity");
			TimeUtil.timeStart("FIDO Regist Handler");

			FidoLogger.log(this.getClass().getSimpleName(), "[FidoSDKActivity] Send  SDKRegistHandler" );
			// Registration gets both the ASM and UAF callbacks; its replies come back through
			// dispatchResult with request codes 161 to 163.
			handler = new RegistrationHandler(context, fidoType, mContextTable, kCert, uri, resURL, asmCallback, uafCallback);

			// Settings are applied before sendEmptyMessage(1) so the handler already has them when
			// it processes the first step.
			if(userInterface) ((RegistrationHandler)handler).disableProgress();
			((RegistrationHandler)handler).setTobeSignData(tobeData);
			((RegistrationHandler)handler).setReqAuthExt(retryAuthenticator);

			((RegistrationHandler)handler).sendEmptyMessage(1);

		} else if(opCode.equalsIgnoreCase("Auth")) {
			FidoLogger.log(this.getClass().getSimpleName(), "[FidoSDKActivity] Send  SDKSignHandler" );
			TimeUtil.timeEnd("FidoSDKActivity");
			TimeUtil.timeStart("FIDO Auth Handler");

			handler = new FidoAuthHandler(context, fidoType, mContextTable, tobeData, uri, resURL, uafCallback);

			if(userInterface) ((FidoAuthHandler)handler).disableUserInterface();
			((FidoAuthHandler)handler).setReqAuthExt(retryAuthenticator);

            // intentType 5264 turns on setCheckUserOnly for Auth only.
            if(intentType == 5264) {
            	((FidoAuthHandler)handler).setCheckUserOnly();
            }
            
			((FidoAuthHandler)handler).setDivideAuthStep(checkBioState);
			((FidoAuthHandler)handler).sendEmptyMessage(1);

		} else if(opCode.equalsIgnoreCase("Dereg")) {

			FidoLogger.log(this.getClass().getSimpleName(), "[FidoSDKActivity] Send  SDKDeregistHandler" );
			// Deregistration gets the AsmListActivity callback, whose result arrives as one of the
			// codes 193 to 195.
			handler = new DeregistrationHandler(context, fidoType, mContextTable, uri, uafCallback, asmListCallback);

			if(userInterface) ((DeregistrationHandler)handler).disableUi();
			((DeregistrationHandler)handler).sendEmptyMessage(1);
		}
	}

	public final void setCheckBioState(boolean checkBioState) {
		this.checkBioState = checkBioState;
    }

    /**
     * 각 요청에 대한 결과 처리를 하는 메소드.
     * 
     * @param requestCode
     * 		각 요청에 대한 요청 코드가 들어있다.
     * @param data
     * 		ASM이나 UAFClient에서 처리한 결과를 intent 에 담아서 매개변수로 넘겨준다.
     */
	protected final void dispatchResult(int requestCode, Intent data) {

		// The data Intent is stored on the handler before the message is sent, so the step reads
		// the newest result; request codes not listed store the Intent but send no message.
		if(intentType == 87) {
			((TransactionHandler)handler).setDataIntent(data);
			// This local variable shadows the field but refers to the same TransactionHandler.
			TransactionHandler handler = (TransactionHandler)this.handler;
			handler.sendEmptyMessage(1);
			
		} else if(opCode.equalsIgnoreCase("Reg")) {
			((RegistrationHandler)handler).setIntent(data);
			// For Reg, codes map to messages 161→2, 162→4 and 163→6; for example, an ASM result
			// with code 162 resumes the handler at step 4.
			if(requestCode == 161){
				((RegistrationHandler)handler).sendEmptyMessage(2);
			}else if (requestCode == 162){
				((RegistrationHandler)handler).sendEmptyMessage(4);
			}else if (requestCode == 163){
				((RegistrationHandler)handler).sendEmptyMessage(6);
			}
			
		} else if(opCode.equalsIgnoreCase("Auth")) {
			((FidoAuthHandler)handler).setActivityIntent(data);
			// For Auth, 177 resumes at step 2 and FIDORequestCode.REQUEST_CODE_AUTH at step 4.
			if(requestCode == 177){
				((FidoAuthHandler)handler).sendEmptyMessage(2);
			}else if (requestCode == FIDORequestCode.REQUEST_CODE_AUTH){
				((FidoAuthHandler)handler).sendEmptyMessage(4);
			}
		
		} else if(opCode.equalsIgnoreCase("Dereg")) {
			((DeregistrationHandler)handler).setDataIntent(data);
			// For Dereg, 193→2, 194→4 and 195→3, so the message numbers do not follow the request
			// code order.
			if(requestCode == 193){
				((DeregistrationHandler)handler).sendEmptyMessage(2);	
			}else if (requestCode == 194){
				((DeregistrationHandler)handler).sendEmptyMessage(4);	
			}else if (requestCode == 195){
				((DeregistrationHandler)handler).sendEmptyMessage(3);	
			}
		
		}
	}

	/**
	 * Returns a cached ID when "makeDeviceID" exists in the "AppDate" preferences; otherwise it
	 * tries the telephony ID, then ANDROID_ID, then a random UUID, and saves whichever it gets so
	 * later calls return the same value.
	 */
	private String makeDeviceId() {

		String deviceID = null;

		//	1. SharedPreferences 에 저장된 makeDeviceID 값이 존재하는지 부터 확인.
		//	  값이 있다면, deviceID 를 해당 값으로 설정한다.
		SharedPreferences prefs = context.getSharedPreferences("AppDate", Context.MODE_PRIVATE);
		String dbDeviceID = prefs.getString("makeDeviceID", null);

		if(dbDeviceID == null) {

			//	2. 저장된 값이 없는 경우.
			//     먼저 TelephonyManager 를 통해서 device id 를 얻어내도록 한다.
			try{
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// Below Android O the older getDeviceId call is used, and getImei from O on; any
				// exception, such as a missing phone permission, is swallowed and leaves deviceID
				// null.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
					deviceID = telephonyManager.getDeviceId(); // 디바이스 아이디  
				}else{
					deviceID = telephonyManager.getImei();
				}
			} catch(Exception e) {
			}

			if(deviceID == null) {

				/* 단말 정보를 얻어냄. */
				try{
					deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}catch(Exception ex){
				}

				// An empty ANDROID_ID is treated like null, and both fall back to a random UUID.
				if(deviceID == null || deviceID.equalsIgnoreCase("") == true){
					UUID guidStr = UUID.randomUUID();
					deviceID = guidStr.toString(); 
					// Removing hyphens turns the 36-character UUID text into 32 hex characters.
					deviceID = deviceID.replaceAll("-", ""); 
					FidoLogger.log("FIDOSDKActivity", ">>  uuid : "+deviceID);
				}else {
					FidoLogger.log("FIDOSDKActivity", ">>  android id : "+deviceID);
				}
			} 
			else{
				FidoLogger.log("FIDOSDKActivity", ">> Get DeviceID");
				FidoLogger.log("FIDOSDKActivity", ">> IMEI is null");
			} 

			// commit writes synchronously, so the saved ID is in place before the method returns;
			// later calls keep it even if the IMEI becomes readable.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("makeDeviceID", deviceID);
			editor.commit();
		}else {
			deviceID = dbDeviceID;
			FidoLogger.log("FIDOSDKActivity", "DB에 deviceID 존재 : "+dbDeviceID);
		}

		FidoLogger.log("FIDOSDKActivity", ">>>> device ID : "+deviceID);

		return deviceID;
	}

	/*
	 * getCertList() 메소드는 디바이스에 등록된 certificates를 조회하는 메소드 입니다.
	 * getCertList()의 리턴 타입은 KFIDOCertInfo[] 입니다.
	 * KFIDOCertInfo은 인증서에 대한 정보를 담고 있습니다.
	 */
	public final KFIDOCertInfo[] getCertList() {

		ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);
		String certList[] = null;
		KFIDOCertInfo certInfoList[] = null;

		certList = asmDBHelper.getSignCertListAll();
		// No stored certificates gives null rather than an empty array, so callers must check for
		// null.
		if(certList != null && certList.length != 0) {
			certInfoList = new KFIDOCertInfo[certList.length];
		} else {
			return null;
		}

		// One certificate that fails to decode or parse makes the whole method return null.
		try {
			for(int i = 0; i < certList.length; i++) {
				byte[] cert = Base64URLHelper.decode(certList[i]);
				// No AAID is passed here, so FidoAAID stays unset on these entries.
				KFIDOCertInfo certInfo = toCertInfo(X509Certificate.getInstance(cert), null);
				certInfoList[i] = certInfo;
				FidoLogger.log("FIDOSDKActivity", "getCertList subjectDN : "+certInfoList[i].getSubjectDN());
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		return certInfoList;
	}
	
	/* 
	 * 전달 받은 userName을 저장된 RawKeyHandle의 userName값과 비교하여
	 * userName을 가진 certificate 리스트를 검색함.
	 * 
	 * @param userName 사용자 이름
	 * 
	 * @return 인증서정보 리스트
	 */ 
	public final KFIDOCertInfo[] getCertListWithUserName(String userName) {
	    
		ASMDBHelper asmDBHelper;
		ArrayList<KFIDOCertInfo> certInfoArrayList = new ArrayList<KFIDOCertInfo>();
		KFIDOCertInfo certInfoList[] = null;
		
		asmDBHelper = ASMDBHelper.getInstance(context);
		// Each row holds the Base64URL key handle at index 0, the AAID at index 1 and the
		// Base64URL signing certificate at index 2.
		String keyHandleAAIDEntityCert[][] = asmDBHelper.getAllKeyHandleAAIDSignCert();
		
		if(keyHandleAAIDEntityCert == null) {
			return null;
		} else if(keyHandleAAIDEntityCert.length == 0) {
			return null;
		}
		
		for(int i = 0; i < keyHandleAAIDEntityCert.length; i++) {
			try {
				byte[] keyHandle = Base64URLHelper.decode(keyHandleAAIDEntityCert[i][0]);
				String aaid = keyHandleAAIDEntityCert[i][1];
				byte[] signCert = Base64URLHelper.decode(keyHandleAAIDEntityCert[i][2]);
				
				/*
				 *  AAID로 테이블에서 데이터 가져오기.
				 */ 
				AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
				// The authenticator record found by AAID supplies the wrapping key needed to open
				// the key handle.
				Authenticator auth = authDBHelper.getAuthenticator(aaid.getBytes());
				
				/*
				 *  wrapping key 가져오기.
				 */
				byte[] wrappingKey = auth.getWrapKey();
				
				/*
				 *  HW KeyStore 를 지원하는 경우..
				 *  1. AndroidKeyStore 에서 AAID 이름으로 된 PrivateKeyEntry 를 얻어내고,
				 *	2. 이 PrivateKeyEntry를 이용해서  DB 안에 암호화되어 있는 wrappingKey 의 복호화를 진행한다.
				 *  3. 복호화된 wrappingKey 를 RawKeyHandle 복원 함수로 전달.
				 */
				if(AndroidKeyStore.isHWSupported()) {
					KeyStore.PrivateKeyEntry pkEntry = AndroidKeyStore.getHWAuthKeyPair(aaid);
					wrappingKey = AndroidKeyStore.decryptEncryptedKeyData(pkEntry, wrappingKey);
				}
				
				// The key handle is restored only to read the user name stored inside it.
				RawKeyHandle rawKeyHandle = RawKeyHandle.restoreRawKeyHandle(context, wrappingKey, keyHandle);
				FidoLogger.log("FIDOSDKActivity","getUserName  : "+new String(rawKeyHandle.getUserName()));
				
				// The match is an exact byte comparison using the platform default charset, so
				// case and encoding must agree.
				if(Arrays.equals(rawKeyHandle.getUserName(), userName.getBytes())){
					FidoLogger.log("FidoSDKActivity","rawKeyHandle userName  is equal");
					X509Certificate signCertificate = X509Certificate.getInstance(signCert);
					certInfoArrayList.add(toCertInfo(signCertificate, aaid));
				}
			} catch (Exception e){
				FidoLogger.log("FidoSDKActivity","getCertListWithUserName error : " + e.getMessage());
				e.printStackTrace();
				return null;
			}
		
		}
		
		// No matching certificate also returns null.
		if(certInfoArrayList.size() == 0) {
			return null;
		} else {
			certInfoList = certInfoArrayList.toArray(new KFIDOCertInfo[certInfoArrayList.size()]);
			return certInfoList;
		}
	 }
	
	/**
	 * Any exception while reading the certificate fields goes up to the caller, whose catch
	 * returns null.
	 */
	private KFIDOCertInfo toCertInfo(X509Certificate cert, String aaid) throws Exception {
		
		String subjectDN = cert.getSubjectDN().getName();
		String issuer = cert.getIssuerDN().getName();
		String notBefore = formatDate(cert.getNotBefore());
		String notAfter = formatDate(cert.getNotAfter());
		// policy is the first policy identifier only, while policyID keeps the string form of the
		// whole policies value.
		String policy = cert.getCertificatePolicies().getPolicyIdentifier(0).toString();
		String policyID = cert.getCertificatePolicies().toString();

		KFIDOCertInfo certInfo = new KFIDOCertInfo();
		certInfo.setCertificate(cert.getEncoded());
		certInfo.setSubjectDN(subjectDN);
		certInfo.setIssuer(issuer);
		certInfo.setValidityNotBefore(notBefore);
		certInfo.setValidityNotAfter(notAfter);
		certInfo.setPolicy(policy);
		
		if(policyID != null) certInfo.setPolicyID(policyID);
		if(aaid != null) certInfo.setFidoAAID(aaid);
		
		return certInfo;
	}
	
	/**
	 * Formats the date as a four-digit year, two-digit month and two-digit day followed by the
	 * Korean year, month and day markers, using the default time zone and dropping the time of
	 * day.
	 */
	private static String formatDate(Date date) {
		
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
	    String text = targetFormat.format(date);
		return text;
	}
}
