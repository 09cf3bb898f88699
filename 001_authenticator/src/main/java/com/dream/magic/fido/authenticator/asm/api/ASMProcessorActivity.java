/*
 * Runs as the Android entry point for authenticator-specific requests: it reads a JSON request
 * from the "message" extra, makes sure the needed authenticators are installed, then creates the
 * handler for that request type and sends it message 1 to start the flow. The handlers work
 * through the shared ASMProcessor. Its callback copies their result code and data into this
 * activity's result and finishes it. User-verification and certificate-selection screens are
 * launched for a result, and onActivityResult passes their bundle back to the current handler as a
 * new message. The static ACCESS_AUTH_STATE is shared across launches and is reset to the accepted
 * value whenever a response is returned or the activity is destroyed in the rejection state.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dream.magic.fido.authenticator.common.asm.authinfo.PasscodeAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.PatternAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.VoiceAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.authinfo.FingerAuthInstaller;
import com.dream.magic.fido.authenticator.common.asm.command.ASMRequest;
import com.dream.magic.fido.authenticator.common.asm.command.ASMResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.UserNameKeyHandle;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.finger.local.UserLocalVerificationActivity;
import com.dream.magic.fido.authenticator.finger.local.UserLocal_Normal_Activity;
import com.dream.magic.fido.authenticator.localActivity.SelectCertActivity;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.lib_authwrapper.ShowAuthViewCallback;
import com.dreamsecurity.etc.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class ASMProcessorActivity extends Activity {

	/* Activity Attributes */
	private static final String TAG = ASMProcessorActivity.class
			.getSimpleName();
	/**
	 * Handler for the request being processed. onActivityResult casts it to the handler type that
	 * matches the request code, so it must be the handler that launched the sub-activity.
	 */
	Handler handler;
	// The handlers drive the request through this processor; its result becomes this activity's.
	private final ASMProcessor processor = new ASMProcessor(this);
	private ASMDBHelper asmDbHelper;
	private AuthDBHelper authDbHelper;
	public static Hashtable<Integer, Boolean> mAuthPolicy = null;
	private String fingerAlias = null;
	/**
	 * Not final and starts equal to ACCESS_ACCEPTED_STATE. Both response methods and onDestroy set
	 * it back to that value.
	 */
	public static int ACCESS_AUTH_STATE = 164;
	public static final int ACCESS_REJECTION_STATE = 163;
	public static final int ACCESS_ACCEPTED_STATE = 164;
	/**
	 * Decodes the bytes at full size (a sample size of 1 skips downscaling) and wraps the bitmap
	 * in a drawable tied to the given resources.
	 */
	public static BitmapDrawable toBitmapDrawable(Resources resources,
			byte[] imageBytes) {
		BitmapDrawable result;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1; // 원본파일 사용

		Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
				imageBytes.length, options);
		result = new BitmapDrawable(resources, bitmap);

		return result;
	}

	/**
	 * Returns null when parsing gives no request or throws. onCreate treats null as a bad message
	 * and replies with error status 1.
	 */
	private static String parseRequestType(String msg) {
		String type = null;
		try {
			ASMRequest asmrequest = ASMRequest.fromJSON(msg);
			if (asmrequest == null)
				return null;
			type = asmrequest.getRequestType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	private TextView contentText;
	private ImageView imageView;

	public final static String BUN_CMD_TLV = "cmdTLV";

	/* Activity Result Methods */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result bundle sits under "bundle_uvresult". Code 0 and code 1 forward it as message
		// 4, and code 2 as message 7. These codes are the authUVType passed to startVerification
		// and the fixed 2 used by startCertSelection.
		Bundle bundle = data.getBundleExtra("bundle_uvresult");
		switch (requestCode) {
		case 0:
			ASMRegisterHandler regHandler = (ASMRegisterHandler) handler;
			Message msg1 = regHandler.obtainMessage();
			msg1.what = 4;
			msg1.setData(bundle);
			regHandler.sendMessage(msg1);
			break;
		case 1:
			ASMAuthenticationHandler authHandler = (ASMAuthenticationHandler) handler;
			Message msg2 = authHandler.obtainMessage();
			msg2.what = 4;
			msg2.setData(bundle);
			authHandler.sendMessage(msg2);
			break;
		case 2:
			ASMGetInfoHandler getInfoHandler = (ASMGetInfoHandler) handler;
			Message msg5 = getInfoHandler.obtainMessage();
			msg5.what = 7;
			msg5.setData(bundle);
			getInfoHandler.sendMessage(msg5);
			
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		FAuthLog.debug("ASMDispatcher", "enter onCreate");
		FAuthLog.debug(TAG, "Activity Access State : " + ACCESS_AUTH_STATE);

		try {
			 // If locking to portrait throws IllegalStateException, the failure is only logged and
			 // processing continues.
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (IllegalStateException e) {
			FAuthLog.debug("FIDOSDKActivity", "세로모드 고정 실패");
		}

		// Create DB helper class instance.
		this.asmDbHelper = ASMDBHelper.getInstance(this);
		this.authDbHelper = AuthDBHelper.getInstance(this);
		ASMProcessorActivity context = ASMProcessorActivity.this;
		// Any result the processor reports is copied into this activity's result and ends it,
		// whatever the callback id.
		processor.setASMProcessorCallback(0, (id, resultCode, data) -> { setResult(resultCode, data); finish(); });

		// Install authenticator based policy

		if (ASMProcessor.mAuthPolicy != null) {
			TimeUtil.timeStart("Install Authenticator");
			if (ASMProcessor.mAuthPolicy.get(2)) {
				FAuthLog.debug(TAG, "Install FingerPrint : 정책에 의한 인증장치 설치");
				if (this.authDbHelper.getAuthenticator("0020#A101".getBytes()) == null) {
					FingerAuthInstaller.install(context);
				}				
			} else if (ASMProcessor.mAuthPolicy.get(4)) {
				FAuthLog.debug(TAG, "Install Passcode : 정책에 의한 인증장치 설치");
				if (this.authDbHelper.getAuthenticator("0020#A201".getBytes()) == null) {
					PasscodeAuthInstaller.install(context);
				}
			} else if (ASMProcessor.mAuthPolicy.get(128)) {
				FAuthLog.debug(TAG, "Install Pattern : 정책에 의한 인증장치 설치");
				if (this.authDbHelper.getAuthenticator("0020#A701".getBytes()) == null) {
					PatternAuthInstaller.install(context);
				}
			} else if (ASMProcessor.mAuthPolicy.get(8)) {
				FAuthLog.debug(TAG, "Install Voice : 정책에 의한 인증장치 설치");
				if (this.authDbHelper.getAuthenticator("0020#A301".getBytes()) == null) {
					VoiceAuthInstaller.install(context);
				}
			}
			TimeUtil.timeEnd("Install Authenticator");
		} else {
			// With no policy, each of the four authenticators is installed if its entry is
			// missing, so repeated launches do not install twice.
			FAuthLog.debug(TAG, "Install Local Verify : 기본 정책");
			TimeUtil.timeStart("Install Authenticator");
			if (this.authDbHelper.getAuthenticator("0020#A101".getBytes()) == null) {
				FingerAuthInstaller.install(context);
			}
			
			if (this.authDbHelper.getAuthenticator("0020#A201".getBytes()) == null) {
				PasscodeAuthInstaller.install(context);
			}

			if (this.authDbHelper.getAuthenticator("0020#A701".getBytes()) == null) {
				PatternAuthInstaller.install(context);
			}
			if (this.authDbHelper.getAuthenticator("0020#A301".getBytes()) == null) {
				VoiceAuthInstaller.install(context);
			}
			TimeUtil.timeEnd("Install Authenticator");
		}
		
		Intent rcvIntent = getIntent();
		String msg = rcvIntent.getStringExtra("message");

		// KFido GetKContext 처리
		if (msg.equalsIgnoreCase(KFIDOType.Type_GetKContext)) {
			FAuthLog.debug(TAG, "KFIDO GetContext 요청 메시지: " + msg);
			String sAppID = rcvIntent.getStringExtra(KFIDOType.ReqKMessage);
			this.handler = new CertInfoHandler(context, sAppID, processor);
			this.handler.sendEmptyMessage(1);
			return;
		}else if(msg.equalsIgnoreCase(KFIDOType.Type_ErrorKFIDOReg)){
			FAuthLog.debug(TAG, "===Erorr에 의한 K-FIDO 등록 한 인증서 삭제===");
			
			String sAppID = rcvIntent.getStringExtra(KFIDOType.ReqKMessage);
			// The error-cleanup path gets both database helpers before message 10 is sent, because
			// this path deletes the registered certificate.
			this.handler = new CertInfoHandler(context, sAppID, processor);
			((CertInfoHandler) this.handler).setDatabases(asmDbHelper, authDbHelper);
			this.handler.sendEmptyMessage(10);
			return;
		}
		
		String requestType = null;
		// The type is matched case-insensitively. Any unparsable message or unknown type is
		// answered with status 1 and the activity finishes.
		if ((requestType = parseRequestType(msg)) != null) {
			// Check ASM message type
			if (requestType.equalsIgnoreCase("GetInfo")) {
				FAuthLog.debug(TAG, "ASM GetInfo 요청 메시지: " + msg);
				this.handler = new ASMGetInfoHandler(context, msg, this.asmDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else if (requestType.equalsIgnoreCase("Register")) {
				FAuthLog.debug(TAG, "ASM Register 요청 메시지: " + msg);
				this.handler = new ASMRegisterHandler(context, msg, this.asmDbHelper, this.authDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else if (requestType.equalsIgnoreCase("Authenticate")) {
				FAuthLog.debug(TAG, "ASM Authenticate 요청 메시지: " + msg);
				this.handler = new ASMAuthenticationHandler(context, msg, this.asmDbHelper, this.authDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else if (requestType.equalsIgnoreCase("Deregister")) {
				FAuthLog.debug(TAG, "ASM Deregister 요청 메시지: " + msg);
				this.handler = new DeregisterHandler(context, msg, this.asmDbHelper, this.authDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else if (requestType.equalsIgnoreCase("GetRegistrations")) {
				FAuthLog.debug(TAG, "ASM GetRegistrations 요청 메시지: " + msg);
				this.handler = new GetRegistrationsHandler(context, msg, this.asmDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else if (requestType.equalsIgnoreCase("OpenSettings")) {
				FAuthLog.debug(TAG, "ASM OpenSettings 요청 메시지: " + msg);
				this.handler = new OpenSettingsHandler(context, msg, this.asmDbHelper, processor);
				this.handler.sendEmptyMessage(1);
			} else {
				sendErrorResponse();
				return;
			}
		} else {
			sendErrorResponse();
			return;
		}
		// Gives the processor the same handler the request was dispatched to, so both work on one
		// flow.
		processor.handler = this.handler;
	}

	/**
	 * Delegates to the processor, which shows the account choice for the given user-name and
	 * key-handle pairs.
	 */
	final void showUserSelectDialog(UserNameKeyHandle userNameKeyHandles[]) {
		processor.showUserNameSelectDialog(userNameKeyHandles);
	}

	int selectedIndex;

	final void showTextContent(String content) {
		processor.showTransactionSignatureDialog(content);
	}

	final void showImageContent(byte[] pngContent) {
		processor.showTransactionImageDialog(pngContent);
	}

	/**
	 * Returns an ASMResponse with status 1 as JSON under "message". The result code is still
	 * RESULT_OK, so callers must read the status inside the response.
	 */
	private void sendErrorResponse() {
		ASMProcessorActivity.ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		ASMResponse response = new ASMResponse();
		response.setStatusCode((short) 1);
		String responseString = response.toJSON();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("message", responseString);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Same as sendErrorResponse, but with status 0.
	 */
	public void returnNormalResponse() {
		ASMProcessorActivity.ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		ASMResponse response = new ASMResponse();
		response.setStatusCode((short) 0);
		String responseString = response.toJSON();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("message", responseString);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * Stored alias is added to the verification intent only when it is non-null, so it must be set
	 * before startVerification.
	 */
	protected final void setFingerAlias(String alias){
		this.fingerAlias = alias;
	}

	/**
	 * Picks the K-FIDO or normal verification screen, passes it the static view callback, and puts
	 * the command TLV under "cmdTLV" in "reqBundle". authUVType is also the request code, so only
	 * 0 or 1 reaches a handler in onActivityResult.
	 */
	protected final void startVerification(int authUVType, byte[] tlv, boolean kfidoType) {
		Intent intent = null;

		if(kfidoType) {
			UserLocalVerificationActivity.setShowAuthViewCallback(authViewCallback);
			intent = new Intent(this, UserLocalVerificationActivity.class);
		} else {
			UserLocal_Normal_Activity.setShowAuthViewCallback(authViewCallback);
			intent = new Intent(this, UserLocal_Normal_Activity.class);
		}
		
		Bundle bundle_uvreq = new Bundle();
		bundle_uvreq.putByteArray(BUN_CMD_TLV, tlv);
		intent.putExtra("opType", authUVType);
		intent.putExtra("reqBundle", bundle_uvreq);
		if (kfidoType) {
			intent.putExtra("kFidoType", true);
		} else {
			intent.putExtra("kFidoType", false);
		}
		if(this.fingerAlias != null ){
			intent.putExtra("fingerAlias", this.fingerAlias);
		}
		startActivityForResult(intent, authUVType);
		// Passing 0 for both animations removes the screen transition, as in startCertSelection
		// and onResume.
		overridePendingTransition(0, 0);
	}

	/**
	 * Launched with request code 2, so the chosen certificate comes back to the handler as message
	 * 7.
	 */
	protected final void startCertSelection(ArrayList<String> certInfoList, int aaid) {
		Intent intent = new Intent(this, SelectCertActivity.class);
		intent.putExtra("SingCertList", certInfoList);
		startActivityForResult(intent, 2);
		overridePendingTransition(0, 0);
	}
	
	private static ShowAuthViewCallback authViewCallback = null;
	/**
	 * Static, so the callback set here applies to every later verification launch until it is
	 * replaced.
	 */
	public static void setShowAuthViewCallback(ShowAuthViewCallback callback) {
		authViewCallback = callback;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the rejection state is reset, which puts the next launch back to the accepted
		// value.
		if (ACCESS_AUTH_STATE == ACCESS_REJECTION_STATE) {
			FAuthLog.debug(TAG, "Init all state");
			ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onResume() {

		overridePendingTransition(0, 0);

		super.onResume();
	}

}
