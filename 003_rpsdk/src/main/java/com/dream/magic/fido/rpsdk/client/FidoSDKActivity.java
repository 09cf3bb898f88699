/*
 * Runs one FIDO operation chosen by the launching Intent, such as registration, authentication,
 * deregistration or a discovery transaction, inside a portrait, non-animated activity. onCreate
 * first checks runtime permissions, and startFromIntent runs only once they are granted, either at
 * once or from onRequestPermissionsResult. startFromIntent builds a context table from the extras,
 * creates one handler and starts it with a message number. When a child activity returns,
 * onActivityResult hands the result Intent to that same handler and sends the next message. So
 * operationCode, intentType and activeHandler must be set before any result arrives.
 */
package com.dream.magic.fido.rpsdk.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.dream.magic.fido.rpsdk.FidoAuthHandler;
import com.dream.magic.fido.rpsdk.DeregistrationHandler;
import com.dream.magic.fido.rpsdk.TransactionHandler;
import com.dream.magic.fido.rpsdk.RegistrationHandler;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.PhonePermissionChecker;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dreamsecurity.etc.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class FidoSDKActivity extends Activity
{
	public static final int FORBIIDEN_FIDO_CNT = 5;
	public static int networkCnt = 0;
	
	/**
	 * Holds "Reg", "Auth" or "Dereg", matched case-insensitively. It stays null until
	 * startFromIntent reads the opCode extra, and onActivityResult uses it to choose the handler
	 * cast.
	 */
	private String operationCode = null;
	private Handler activeHandler = null;
	private int fidoType = 0;
	/**
	 * Stays -1 when the extra is absent. kDiscover selects the transaction path, and checkAuth
	 * limits authentication to a user check.
	 */
	private int intentType = -1;
	
	// define Intent type
	public static final int regiInitReq = 0xA1;
	/**
	 * Together with regiInitReq, these request codes are mapped by onActivityResult to
	 * RegistrationHandler messages: init to 2, oper to 4 and rollback to 6.
	 */
	public static final int regiOperReq = 0xA2;
	public static final int regiRollbackReq = 0xA3;
	
	public static final int checkAuth = 0x1490; // 5264
	/**
	 * onActivityResult maps authInitReq to message 2 and authOperReq to message 4 of
	 * FidoAuthHandler.
	 */
	public static final int authInitReq = 0xB1;
	public static final int authOperReq = 0xB2;

	/**
	 * For deregistration, init maps to message 2, oper to 4 and selectAuth to 3.
	 */
	public static final int deregInitReq = 0xC1;
	public static final int deregOperReq = 0xC2;
	public static final int deregSelectAuthReq = 0xC3;
	
	/**
	 * kDiscover is compared with the intentType extra, not with a request code.
	 */
	public static final int kDiscover = 0x57;
	public static final int discoverReq = 0xD1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// FidoClient 상속 후 호출이 끝난 시점부터 계산
		TimeUtil.timeEnd("call startRegist/Auth");
		// A failure to lock portrait is only logged, so the operation still starts.
		try
		{
			// 세로모드 고정
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		}catch(IllegalStateException ise)
		{
			FidoLogger.log("FIDOSDKActivity","세로모드 고정 실패");
		}
		
		// M OS 런타임 권한
		PhonePermissionChecker permissonChecker = new PhonePermissionChecker();
		// 312 is the all-granted code, the same value onRequestPermissionsResult uses. Any other
		// value requests the permissions with request code 20 and defers startFromIntent to that
		// callback.
		int permissionCode = permissonChecker.checkPermissions(this);
		
		if(permissionCode != 312){
			TimeUtil.timeStart("accept Permission");
			// request permission
			String[] PERMISSION = permissonChecker.getRequiredPermissions();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(PERMISSION, 20);
			}
		}
		else{
			startFromIntent();
		}
	}

	private void startFromIntent(){
		TimeUtil.timeStart("FidoSDKActivity");
		// 인텐트를 이용해서 초기값 설정
		fidoType = getIntent().getIntExtra("fidoType", MAGIC_FIDO_TYPE.FIDO);
		operationCode = getIntent().getStringExtra("opCode");

		// Both timeouts default to 30000 and are written to static fields of KFIDOType, so they
		// affect every later use of those fields in the process.
		KFIDOType.mConnectTimeOut = getIntent().getIntExtra("conTimeOut", 30000);
		KFIDOType.mReadTimeOut = getIntent().getIntExtra("readTimeOut", 30000);
		String reqURL = getIntent().getStringExtra("reqURL");
		String resURL = getIntent().getStringExtra("resURL");
		boolean bioState = getIntent().getBooleanExtra("checkBioState", false);
		// The contextKey extra is required, because new Hashtable(null) throws
		// NullPointerException. Hashtable also rejects null values, which is why deviceId is put
		// only when non-null.
		Hashtable contextTable = new Hashtable((java.util.Map) getIntent().getSerializableExtra("contextKey"));
		
		// 공통 필요정보 (디바이스ID 관련) - 모델명, 디바이스OS정보 추가
		if( !contextTable.containsKey("deviceModel") ){
			contextTable.put("deviceModel", Build.MODEL);
		}
		
		if( !contextTable.containsKey("deviceOS") ){
			contextTable.put("deviceOS", "A|" + Build.VERSION.RELEASE);
		}
		
		if( getIntent().getBooleanExtra("allAuth", false) ){
			contextTable.put("deregall", "true");
		}

		// allDevice replaces any deviceId with an empty string. Otherwise a caller-supplied
		// deviceId is kept, and the stored or generated one is used only when it is absent.
		if( getIntent().getBooleanExtra("allDevice", false) ){
			contextTable.put("deviceId", "");
		} else {
			if (!contextTable.containsKey("deviceId")) {
				String NO = loadOrCreateDeviceId();
				if( NO != null ){
					contextTable.put("deviceId", NO);
				}
			}
		}
		
		// fidoType 1002일 때만 kCert, tobeData 사용
		String kCert = null;
		// Outside KFIDO, kCert and tobeData stay null when they are passed on.
		ArrayList tobeData = null;
		if( fidoType == MAGIC_FIDO_TYPE.KFIDO ){
			kCert = getIntent().getStringExtra("kCert");
			tobeData = (ArrayList) getIntent().getSerializableExtra("tobeData");
		}
		
		// dialog를 클라이언트에서 보이게 할 것인지 판단
		boolean useDialog = getIntent().getBooleanExtra("useDialog", false);
		
		byte[] localTag = getIntent().getByteArrayExtra("localRetry");
		intentType = getIntent().getIntExtra("intentType", -1);
		
		// The discovery path starts its handler with message 0, while the other handlers start
		// with message 1.
		if( intentType == kDiscover){
			activeHandler = new TransactionHandler(this, operationCode, this::onActivityResult);
			((TransactionHandler)activeHandler).sendEmptyMessage(0);
		}
		else{
			// opCode must be present here, or equalsIgnoreCase throws. A value other than the
			// three codes creates no handler.
			if(operationCode.equalsIgnoreCase("Reg")){
				TimeUtil.timeEnd("FidoSDKActivity");
				TimeUtil.timeStart("FIDO Regist Handler");
				// When useDialog is true the client shows its own dialog, so the handler's
				// progress display is turned off.
				activeHandler = new RegistrationHandler(this, fidoType, contextTable, kCert, reqURL, resURL, this::onActivityResult, this::onActivityResult);
				//클라이언트에서 다이얼로그 띄우기 판단
				if( useDialog ){
					((RegistrationHandler)activeHandler).disableProgress();
				}
				((RegistrationHandler)activeHandler).setTobeSignData(tobeData);
				((RegistrationHandler)activeHandler).setReqAuthExt(localTag);
				// handler로 메시지 발송
				((RegistrationHandler)activeHandler).sendEmptyMessage(1);
			} else if(operationCode.equalsIgnoreCase("Auth")){
				TimeUtil.timeEnd("FidoSDKActivity");
				TimeUtil.timeStart("FIDO Auth Handler");
				activeHandler = new FidoAuthHandler(this, fidoType, contextTable, tobeData, reqURL, resURL, this::onActivityResult);
				//클라이언트에서 다이얼로그 띄우기 판단
				if( useDialog ){
					((FidoAuthHandler)activeHandler).disableUserInterface();
				}
				((FidoAuthHandler)activeHandler).setReqAuthExt(localTag);

				if( intentType == checkAuth){
					((FidoAuthHandler)activeHandler).setCheckUserOnly();
				}
				// handler로 메시지 발송
				((FidoAuthHandler)activeHandler).sendEmptyMessage(1);
			} else if(operationCode.equalsIgnoreCase("Dereg")){
				// Deregistration is given reqURL only, with no resURL, kCert or tobeData.
				activeHandler = new DeregistrationHandler(this, fidoType, contextTable, reqURL, this::onActivityResult, this::onActivityResult);
				//클라이언트에서 다이얼로그 띄우기 판단
				if( useDialog ){
					((DeregistrationHandler)activeHandler).disableUi();
				}
				// handler로 메시지 발송
				((DeregistrationHandler)activeHandler).sendEmptyMessage(1);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result Intent is stored on the handler before the message is sent, so the handler
		// can read it when the message runs. An unlisted request code stores the data but sends
		// nothing.
		super.onActivityResult(requestCode, resultCode, data);

		if( intentType == kDiscover){
			((TransactionHandler)activeHandler).setDataIntent(data);
			((TransactionHandler)activeHandler).sendEmptyMessage(1);
		}
		else{
			if( operationCode.equalsIgnoreCase("Reg") ){
				((RegistrationHandler)activeHandler).setIntent(data);
				if( requestCode == regiInitReq){
					((RegistrationHandler)activeHandler).sendEmptyMessage(2);
				} else if(requestCode == regiOperReq){
					((RegistrationHandler)activeHandler).sendEmptyMessage(4);
				} else if(requestCode == regiRollbackReq){
					((RegistrationHandler)activeHandler).sendEmptyMessage(6);
				}
			} else if( operationCode.equalsIgnoreCase("Auth")){
				((FidoAuthHandler)activeHandler).setActivityIntent(data);
				if (requestCode == authInitReq){
					((FidoAuthHandler)activeHandler).sendEmptyMessage(2);
				} else if(requestCode == authOperReq){
					((FidoAuthHandler)activeHandler).sendEmptyMessage(4);
				}
			} else if( operationCode.equalsIgnoreCase( "Dereg")){
				((DeregistrationHandler)activeHandler).setDataIntent(data);
				if (requestCode == deregInitReq){
					((DeregistrationHandler)activeHandler).sendEmptyMessage(2);
				} else if(requestCode == deregOperReq){
					((DeregistrationHandler)activeHandler).sendEmptyMessage(4);
				} else if( requestCode == deregSelectAuthReq){
					((DeregistrationHandler)activeHandler).sendEmptyMessage(3);
				}
			}
		}
	}
	
	/**
	 * Returns the ID saved under "makeDeviceID" in the "AppDate" preferences. On the first call it
	 * tries the telephony ID, otherwise it builds a 14-digit timestamp followed by an unpadded 0
	 * to 999 number. That number is 15 to 17 characters, for example timestamp plus "7" gives 15.
	 * The ID is then saved, so later calls return the same value.
	 */
	private String loadOrCreateDeviceId() {

		// 저장된 ID가 없으면 디바이스 ID를 사용하고, 얻지 못하면 시간+난수로 생성하여 저장
		SharedPreferences preference = getSharedPreferences("AppDate", MODE_PRIVATE);
		String makeDeviceID = "makeDeviceID".trim();
		String id = preference.getString(makeDeviceID, null);

		if (id == null) {
			try {
				// getDeviceId can throw when access is refused, so any exception falls back to the
				// generated ID.
				TelephonyManager TM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				id = TM.getDeviceId();
			}
			catch( Exception ex ){
				// Error 발생시 난수 발생 처리
				id = null;
			}
			
			if( id == null ){
				FidoLogger.log("FIDOSDKActivity", ">> Create Random Number");
				SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
				Date d = new Date();
				String time = sdfNow.format(d);
				Random r = new Random();
				int num = r.nextInt(1000);
				id = time + Integer.toString(num);
			} else{
				FidoLogger.log("FIDOSDKActivity", ">> Get DeviceID");
			}
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(makeDeviceID, id);
			// commit writes synchronously, so the ID is on disk before the method returns.
			editor.commit();
		}
		FidoLogger.log("FIDOSDKActivity", ">>>>" + id);
		
		return id;
	}
	
	/**
	 * super is not called, so Activity's default key-down handling is skipped for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 키 입력을 처리하지 않음
		return false;
	}
	
	// Android M Permission check
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
		// One denial is enough: grants of [GRANTED, DENIED] give 212. An empty grantResults array
		// leaves 312 and starts the operation.
		int result = 312;
	    for (int i = 0; i < grantResults.length; i++) {
	        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
	        	result = 212;
	            break;
	        }
	    }

	    // check result, start or finish
	    if(result == 212){
	    	FidoResult fidoResult = new FidoResult(FidoResult.ERROR_UNACCEPTED_PERMISSION, ResourceStrings.getResourceString(this,"UNACCEPTED_PERMISSION"));
			// The opCode is read from the Intent because startFromIntent has not run yet, so the
			// field is still null. The denial goes to the static callback of the matching
			// operation class before the activity finishes.
			String operationCode = getIntent().getStringExtra("opCode");

			if(operationCode.equalsIgnoreCase("Reg")){
				Registration.mTransCallback.onComplete( false, fidoResult);
			}else if(operationCode.equalsIgnoreCase("Auth")){
				Authentication.mTransCallback.onComplete( false, fidoResult);
			}else if(operationCode.equalsIgnoreCase("Dereg")){
				Deregistration.mTransCallback.onComplete( false, fidoResult);
			}
			finish();
	    }else if(result == 312){
	    	TimeUtil.timeEnd("accept Permission",true);
	    	
	    	startFromIntent();
	    }
	}

	@Override
	protected void onResume() {
		// Passing 0 for both animations removes the transition animation each time the activity
		// resumes.
		overridePendingTransition(0,0);
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
