/*
 * Runs one FIDO UAF authentication as a chain of Handler messages, each stage posting the number
 * of the next one: 1 checks that a client can be used, 2 handles a discovery result, 3 builds the
 * request and sends it to requestUrl, 4 handles the client's result, 5 sends the response to
 * responseUrl, and 6 reports the outcome to Authentication.mTransCallback. The network callback
 * runs the UAF operation through the shared session, using the server certificate as channel
 * binding; in check-user-only mode it ends with stage 7 instead. The stages share result,
 * activityIntent, responseMessage, userName and authSucceeded, so each stage relies on what
 * earlier ones stored. Stages 2 and 4 need an intent already placed through setActivityIntent.
 */
package com.dream.magic.fido.rpsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.client.Authentication;
import com.dream.magic.fido.rpsdk.client.FIDORequestCode;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.FidoSdkStarter;
import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.https.HttpHelper;
import com.dream.magic.fido.rpsdk.https.ResponseCallback;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.ProgressDialogHelper;
import com.dream.magic.fido.uaf.application.GetUAFRequest;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.Version;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.ForcedFlag;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public class FidoAuthHandler extends Handler {
	private final String logTag = FidoAuthHandler.class.getSimpleName();
	private final String operationName = "Auth";

	private Context context = null;

	/**
	 * Base type is authType % 1000; a base type of 0 means an external UAF client app must be
	 * found on the device.
	 */
	private int authType = MAGIC_FIDO_TYPE.FIDO;
	private Hashtable<Object, Object> authParams = null;
	private ArrayList<byte[]> signData = null;

	private String requestUrl = null;
	private String responseUrl = null;

	/**
	 * Created once in the constructor and reused by every stage, so the discover, operation and
	 * completion calls all go to the same session object.
	 */
	private UafOperationHandler session = null;
	/**
	 * The client's UAF response taken from a handled intent; stage 5 sends it, and onResponse
	 * passes it again to completeResponse.
	 */
	private String responseMessage = null;

	// userName value returned by the UAF client
	private String userName = null;
	
	private Intent activityIntent = null;
	private byte[] reqAuthExt = null;

	/**
	 * Set only by the network callbacks; stage 6 hands over signed data, post data and tokens only
	 * when it is true.
	 */
	private boolean authSucceeded = false;
	/**
	 * Overwritten by each stage and callback; stages 6 and 7 report whatever value was stored
	 * last.
	 */
	private FidoResult result = null;
	
	private boolean uiEnabled = true;
	/**
	 * When set, the flow ends at stage 7 right after the UAF operation, and no response is ever
	 * sent to responseUrl.
	 */
	private boolean checkUserOnly = false;
	
	private boolean userNameProvided = false;
	/**
	 * Read from every intent that handleActivityResult handles, so it is null unless the client
	 * put a "userRandom" extra on the most recent one.
	 */
	private byte[] userRandom = null;
	
	/**
	 * Forwarded to session.setReuseSession before each UAF operation.
	 */
	private boolean divideAuthStep = false;
	
	private UAFClient.UAFClientFinishCallback finishCallback = null;

	public FidoAuthHandler(Context context, // activity
			int authType, // authentication type
			Hashtable<Object, Object> authParams, // parameters of authentication
			ArrayList<byte[]> signData,
			String requestUrl, // requestUrl
			String responseUrl, // responseUrl
			UAFClient.UAFClientFinishCallback callback) {
		this.context = context;
		this.authType = authType;
		this.requestUrl = requestUrl;
		this.responseUrl = responseUrl;
		this.authParams = authParams;
		this.signData = signData;
		this.finishCallback = callback;
		// create a Session instance.
		this.session = new UafOperationHandler(this.context, this.authType,
				finishCallback);
		// Timeouts go to the static HttpHelper, so every handler construction sets them again for
		// all later requests.
		HttpHelper.setTimeouts(KFIDOType.mConnectTimeOut, KFIDOType.mReadTimeOut);
	}

	public final void setActivityIntent(Intent actIntent) {
		activityIntent = actIntent;
	}
	
	public final void disableUserInterface() {
		uiEnabled = false;
	}

	public final void setDivideAuthStep(boolean _divide) {
		divideAuthStep = _divide;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// msg.what is the stage number; stages go on only through sendEmptyMessage, so each return
		// after a failure stops the chain at stage 6.
		switch (msg.what) {
		case 1:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage01_InitAuthentication");
			TimeUtil.timeEnd("FIDO Auth Handler");
			TimeUtil.timeStart("FIDO step1");
			ProgressDialogHelper.show(context, uiEnabled);
			boolean isDroadType = false;

			try {
				UafClientLauncher sess = new UafClientLauncher(context, authType);
				// Any exception during lookup counts as no client found, instead of stopping the
				// flow.
				isDroadType = sess.findUafClient();
			} catch (Exception ex) {
				isDroadType = false;
			}

			// For example, authType 1002 gives 2, so a missing external client does not stop the
			// flow, while 1000 gives 0 and ends at stage 6 with CANNOT_USE_FIDO.
			int baseType = authType % 1000;

			if (isDroadType == false && baseType == 0) {
				result = new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO,
						ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO"));

				sendEmptyMessage(6);
				return;
			}

			switch (authType) {
			case MAGIC_FIDO_TYPE.MANUFACTURE:
			case MAGIC_FIDO_TYPE.SAMSUNG:
				// SUCCESS
				result = new FidoResult(0,
						ResourceStrings.getResourceString(context, "SUCCESS"));
				break;

			case MAGIC_FIDO_TYPE.FIDO:
				// complete a progress dialog helper.
				ProgressDialogHelper.hide();
				result = new FidoResult(0,
						ResourceStrings.getResourceString(context, "SUCCESS"));
				break;

			case MAGIC_FIDO_TYPE.KFIDO:
				// complete a progress dialog helper.
				ProgressDialogHelper.hide();
				// If user ID is set the Authentication Information
				if (authParams.containsKey("userName")) {
					userNameProvided = true;
					// SUCCESS
					result = new FidoResult(0,
							ResourceStrings.getResourceString(context, "SUCCESS"));
				} else {
					UafOperationHandler _sess = new UafOperationHandler(context,
							authType, finishCallback);
					// Discovery runs only when no user name was passed in; a non-zero ErrorCode in
					// the returned bundle becomes the result with the bundle's message.
					Bundle _discoverBundle = _sess.requestDiscover(context, "DISCOVER", 177, KFIDOType.Dis_KFidoType);

					int errorCode = _discoverBundle.getInt("ErrorCode");
					if (errorCode == 0) {
						result = new FidoResult(0,
								ResourceStrings.getResourceString(context,
										"SUCCESS"));
					} else {
						result = new FidoResult(errorCode,
								_discoverBundle.getString("ErrorMessage"));
					}
				}

				break;

			}

			if (result.getErrorCode() != 0) {
				sendEmptyMessage(6);
			} else {
				// For KFIDO without a user name, message 2 is not posted here; stage 2 then
				// expects activityIntent to hold the discovery result.
				if (authType != MAGIC_FIDO_TYPE.KFIDO
						|| (authType == MAGIC_FIDO_TYPE.KFIDO && userNameProvided)) {
					// An empty intent only lets stage 2 pass its null check; on these paths stage
					// 2 never reads it.
					Intent _i = new Intent();
					setActivityIntent(_i);
					FidoAuthHandler.this.sendEmptyMessage(2);
				}
			}
			break;

		case 2:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage02_makeUAFRequest");
			TimeUtil.timeEnd("FIDO step1");
			TimeUtil.timeStart("FIDO step2");
			ProgressDialogHelper.show(context, uiEnabled);

			if (activityIntent == null) {
				result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER,
						ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
				sendEmptyMessage(6);
				return;
			}

			// Without a given user name, the result of the discover step is handled first.
			if (authType == MAGIC_FIDO_TYPE.KFIDO && !userNameProvided) {
				// Handling the discovery result also stores the client's userName, which
				// makeUafRequest puts into the request when none was passed in. Clearing the
				// intent afterwards keeps stage 4 from reading a stale one.
				result = handleActivityResult(activityIntent);
				activityIntent = null;

				if (authType == MAGIC_FIDO_TYPE.FIDO && result.getErrorCode() == FidoResult.ERROR_NOT_REGISTER_SIGNCERT) {
					// 3001 is not treated as an error here
				} else if (result.getErrorCode() != 0) {
					FidoLogger.log(logTag, "Error>> Check LastError() API : " + result.getErrorCode());
					sendEmptyMessage(6);
					return;
				}
			}

			sendEmptyMessage(3);
			break;
			
		case 3:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage03_SendUAFRequestMessage");
			TimeUtil.timeEnd("FIDO step2");
			TimeUtil.timeStart("FIDO step3 makeUAFRequest");
			// Null means building the request threw an exception, which is reported as an invalid
			// parameter.
			String uafRequest = makeUafRequest();
			
			if (uafRequest == null) {
				result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, 
							ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
				sendEmptyMessage(6);
				return;
			}
			TimeUtil.timeEnd("FIDO step3 makeUAFRequest ");
			
			// The cancel flag is checked after the request is built and before anything goes over
			// the network.
			if (ForcedFlag.getStateCancel() == true) {
				FidoLogger.log(logTag, ">>> User Forced Cancel Before initiation");
				result = new FidoResult(FidoResult.RESULT_FORCED_CANCEL, "실행 중인 프로세스 취소");
				sendEmptyMessage(6);
				return;
			}
			
			TimeUtil.timeStart("FIDO step3 Http send uafMessage ");
			// Request code 1 is the initial request; the reply comes back through networkCallback,
			// whose certificate callback runs the UAF operation.
			HttpHelper.sendRequest(requestUrl, 1, uafRequest, networkCallback);
			break;

		case 4:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage04_MakeUAFResponse");
			TimeUtil.timeStart("FIDO step4");
			ProgressDialogHelper.show(context, uiEnabled);

			// Stage 4 needs the client's result intent placed through setActivityIntent; on
			// success it stores responseMessage for stage 5.
			if (activityIntent == null) {
				result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER,
						ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
				sendEmptyMessage(6);
				return;
			}
			
			if (activityIntent == null) {
				FidoLogger.log(logTag, "9999 (ERROR_UNKNOWN) SignHandler Stage04_MakeUAFResponse actIntentData is null ");

				result = new FidoResult(FidoResult.ERROR_UNKNOWN,
										"onActivity Result Data is NULL");				
				
				sendEmptyMessage(6);
				return;
			} else {
				result = handleActivityResult(activityIntent);
			}
			activityIntent = null;

			if (result.getErrorCode() != 0) {
				FidoLogger.log(logTag, "Error>> Check LastError() API");
				sendEmptyMessage(6);
				return;
			}

			sendEmptyMessage(5);
			break;
			
		case 5:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage05_SendUAFResonseMessage");
			TimeUtil.timeEnd("FIDO step4");
			TimeUtil.timeStart("FIDO step5 Http send uafResMessage ");
			// Request code 2 sends the client's response; onResponse then completes the exchange
			// and posts stage 6.
			HttpHelper.sendRequest(responseUrl,	2, responseMessage, networkCallback);
			break;

		case 6:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage06_ReturnResult");
			TimeUtil.timeEnd("parseUAFResponse ");
			
			ProgressDialogHelper.hide();
			// Data is handed over before onComplete, in a fixed order. The signed data list comes
			// first for 1002 only, then post data, then additional tokens, then userRandom when
			// the client returned one.
			if (authSucceeded == true) {
				if (authType == MAGIC_FIDO_TYPE.KFIDO) {
					// Only KFIDO hands over the signed data list, and it does so before the other
					// data, as the comment above describes.
					Authentication.mTransCallback.onByteList(session.getSignedDataList());
				}

				Authentication.mTransCallback.onMessage(session.getPostData());
				Authentication.mTransCallback.onTokens(session.getAdditionalTokens());
				
				if (userRandom != null) {
					Authentication.mTransCallback.onBytes(userRandom);
				}
			}

			TimeUtil.timeEnd("Callback fidoResult");
			// The result's description and code are logged as the end time of the FIDO run.
			CheckAuthTime.setFidoEndTime("인증 결과 : " + result.getDescription() + " ( " + result.getErrorCode() + " ) ");
			if (Authentication.mTransCallback != null) {
				Authentication.mTransCallback.onComplete(authSucceeded, result);
			}
			break;
			
		case 7:
			FidoLogger.log(logTag, "[SDKSignHandler] Stage07_CheckUserID");
			ProgressDialogHelper.hide();
			// Reports only whether the UAF operation succeeded, because check-user-only mode skips
			// the response round trip.
			Authentication.mTransCallback.onComplete(authSucceeded, result);
			break;
			
		default:
			// Nothing...
			break;
		}
	}

	public final void setReqAuthExt(byte[] mReqAuthExt) {
		reqAuthExt = mReqAuthExt;
	}
	
	public final void setCheckUserOnly() {
		checkUserOnly = true;
	}

	// Handler Compose uafRequestMessage
	private String makeUafRequest() {
		try {
			GetUAFRequest getRequestMessage = new GetUAFRequest();

			// If user ID is not set in the Authentication Information, use the one returned by the client.
			if (authType == MAGIC_FIDO_TYPE.KFIDO
					&& !authParams.containsKey("userName")) {
				// Hashtable rejects null values, so if the client returned no user name this put
				// throws and the method returns null.
				authParams.put("userName", userName);
			}
			
			String uafRequestMessage = buildRpContext(authParams);

			getRequestMessage.setOp(operationName);
			getRequestMessage.setContext(uafRequestMessage);
			return getRequestMessage.toJSON();

		} catch (Exception e) {
			FidoLogger.log(logTag, " makeUAFRequest error : " + e.getMessage());
			return null;
		}

	}

	/**
	 * Turns the server certificate into a ChannelBinding JSON and builds KExclusiveData as version
	 * 1.0, adding the signed data and reqAuthExt only when they are set. It then asks the session
	 * to launch the client with both. A failure while building the exclusive data is only printed,
	 * so the operation goes ahead with a null kxcMsg.
	 */
	private FidoResult runUafOperation(X509Certificate channelBinding,
							  		   String uafRequestMessage, 
							  		   ArrayList<byte[]> tobeSignedData, 
							  		   int requestCode) {
		if (null == channelBinding) {
			return new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, 
					ResourceStrings.getResourceString(context, "CHANNEL_BINDING"));
		}

		ChannelBinding chan = new ChannelBinding();
		String chanmsg = null;
		String kxcMsg = null;

		try {
			chan.setTLSServerCertificate(channelBinding.getEncoded());
			chanmsg = chan.toJSON();
		} catch (Exception e) {
			e.printStackTrace();
			return new FidoResult(FidoResult.ERROR_SET_CHANNEL_BINDING,
					ResourceStrings.getResourceString(context, "CHANNEL_BINDING") + "(" + e.getMessage() + ")");
		}
		
		try {
			KExclusiveData mKxData = new KExclusiveData();
			Version version = new Version();
			version.setMajor((short) 1);
			version.setMinor((short) 0);

			mKxData.setVersion(version);

			if (tobeSignedData != null) {
				mKxData.setTobeSignData(tobeSignedData);
			}

			if (reqAuthExt != null) {
				mKxData.setReqAuthExt(reqAuthExt);
			}
			kxcMsg = mKxData.toJSON();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both session flags must be set before requestOperation, because the launch reads them.
		session.setSkipAuthCheck(checkUserOnly);
		session.setReuseSession(divideAuthStep);
		Bundle _discoverBundle = session.requestOperation(context, uafRequestMessage, 
										chanmsg, requestCode,
										"UAF_OPERATION", kxcMsg);

		int errorCode = _discoverBundle.getInt("ErrorCode");

		if (errorCode == 0) {
			return new FidoResult(0,
					ResourceStrings.getResourceString(context, "SUCCESS"));
		} else {
			return new FidoResult(errorCode,
					_discoverBundle.getString("ErrorMessage"));
		}
	}

	/**
	 * Reads userRandom before the session handles the intent. On success it also stores
	 * responseMessage and userName from the returned bundle for the later stages.
	 */
	private FidoResult handleActivityResult(Intent intent) {
		userRandom = intent.getByteArrayExtra("userRandom");
		Bundle data = session.handleResponse(context, intent);

		int errorCode = data.getInt("ErrorCode");
		FidoResult fidoResult;

		if (errorCode != 0) {
			fidoResult = new FidoResult(errorCode, data.getString("ErrorMessage"));
		} else {
			fidoResult = new FidoResult(errorCode, "SUCCESS");
			responseMessage = data.getString("MessageData"); 

			// userName
			userName = data.getString("userNameKey"); 
			
			if (!authParams.containsKey("userName")) {
				userName = data.getString("userNameKey");
			}
		}

		return fidoResult;
	}
	
	/**
	 * Builds a JSON object whose rpContext value is a string holding escaped JSON. For example
	 * {userName=kim} becomes {"rpContext":"{\"userName\":\"kim\"}"}. Quotes and backslashes in values
	 * are escaped for both levels, and key order follows Hashtable enumeration. Non-String keys or
	 * values throw ClassCastException.
	 */
	private static String buildRpContext(Hashtable<Object, Object> authenticationInfo) throws Exception {

		int multiParamsSize = authenticationInfo.size();
		Enumeration e1 = authenticationInfo.keys();

		String[] authKey = new String[multiParamsSize];
		int index = 0;

		while (e1.hasMoreElements()) {
			// Keys are cast to String here, and a key of any other type throws.
			authKey[index] = (String) e1.nextElement();
			index++;
		}

		String[] authValue = new String[multiParamsSize];
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < multiParamsSize; i++) {
			authValue[i] = (String) authenticationInfo.get(authKey[i]);
			// Every pair gets a trailing comma, and the line below removes the last one.
			sb.append("\\\"" + authKey[i] + "\\\":" + "\\\"" + escapeNested(authValue[i]) + "\\\"" + ",");
		}

		// With an empty table, delete(-1, 0) throws, which makeUafRequest turns into null.
		sb.delete(sb.length() - 1, sb.length());
		sb.insert(0, "{\"rpContext\":\"{");
		sb.insert(sb.length(), "}\"}");

		return sb.toString();
	}

	// Escapes quotes and backslashes for the inner JSON and again for the outer string value.
	static String escapeNested(String s) {
		if (s == null) {
			return null;
		}
		String inner = s.replace("\\", "\\\\").replace("\"", "\\\"");
		return inner.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Callback for the HTTP request/response messages
	private ResponseCallback networkCallback = new ResponseCallback() {
		@Override
		public final void onResponseWithCertificate(String cookie, X509Certificate serverCertificate, 
																	Hashtable<String, String> headers) {
			TimeUtil.timeEnd(" Network time (rpsdk / onRequestSuccess");
			
			TimeUtil.timeStart(" parseUAF and reqOperation");
			// 1. hide progress dialog
			ProgressDialogHelper.hide();

			// 2. run FIDO operation.
			result = runUafOperation(serverCertificate, cookie, signData, FIDORequestCode.REQUEST_CODE_AUTH);
			
		    // On success outside check-user-only mode, no message is posted here; the flow goes on
		    // when stage 4 gets the client's result intent.
		    if (!checkUserOnly) {
				if (result.getErrorCode() != 0) {
					FidoAuthHandler.this.sendEmptyMessage(6);
				}

		    } else {
		    	FidoLogger.log(logTag, "FIDO Check User");
		    	authSucceeded = (result.getErrorCode() == 0);
		    	FidoAuthHandler.this.sendEmptyMessage(7);
		    }
		}

		@Override
		public final void onResponse(String resposneMessage) {
			TimeUtil.timeEnd("FIDO step3 Network time (rpsdk / onCompletion");
			TimeUtil.timeStart("parseUAFResponse ");
			// The server's reply and the client's earlier response are passed together so the
			// session can complete the operation.
			Bundle data = session.completeResponse(context, resposneMessage, responseMessage);
			result = new FidoResult(data.getInt("ErrorCode"),
					data.getString("ErrorMessage"));

			if (result.getErrorCode() == 0) {
				authSucceeded = true;
			} else {
				authSucceeded = false;
			}
			// 요청 횟수 초기화
			FidoSdkStarter.requestCounter = 0;

			// Complete communication.
			FidoAuthHandler.this.sendEmptyMessage(6);
		}

		@Override
		public final void onError(String errorMessage) {
			// 1. hide progress dialog
			ProgressDialogHelper.hide();

			// 2. request try count up
			FidoSdkStarter.requestCounter = FidoSdkStarter.requestCounter + 1;

			// Counts consecutive errors across handlers. For example, errors one to four report
			// NETWORK_STATE, the fifth reports FORBIDDEN_FIDO and sets the counter back to 0.
			if (FidoSdkStarter.requestCounter == 5) {
				FidoSdkStarter.requestCounter = 0;
				result = new FidoResult(FidoResult.ERROR_FORBIDDEN_FIDO,
						ResourceStrings.getResourceString(context, "FORBIDDEN_FIDO")
						);
			} else {
				result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, errorMessage); 
			}
			
			if (result.getErrorCode() != 0) {
				FidoAuthHandler.this.sendEmptyMessage(6);
			}		    
		}
	};
}
