/*
 * Runs one relying-party UAF exchange on Android. requestOperation checks the server's first JSON
 * reply, can check the local key store, and starts the FIDO client through a UafClientLauncher.
 * handleResponse turns the Intent that the client returns into a result Bundle holding a message
 * for the server, discovery data or an error. completeResponse parses the server's final reply,
 * sends a completion status to the client through the launcher's intent, and keeps post data and
 * tokens. Every result carries "ErrorCode" and "ErrorMessage", with 0 for success. The launcher
 * field ties the calls together, so completeResponse needs an earlier request or response call on
 * the same instance.
 */
package com.dream.magic.fido.rpsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.Registration;
import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.application.ReturnUAFRequest;
import com.dream.magic.fido.uaf.application.SendUAFResponse;
import com.dream.magic.fido.uaf.application.ServerResponse;
import com.dream.magic.fido.uaf.application.StatusCode;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.fido.uaf.exception.RPServerException;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Per-operation state lives in instance fields that the protected getters read, while extraData is
 * static and so is shared by every instance.
 */
public class UafOperationHandler {
	private String logTag = "UAFOperation";
	/**
	 * Created by requestOperation, requestDiscover or handleResponse; sendCompletionStatus reads
	 * its launch intent without creating one.
	 */
	private UafClientLauncher launcher = null;
	/**
	 * Set from the "kexclusiveData" extra of a discovery result in handleResponse, and stays null
	 * until one arrives.
	 */
	private KCertificateInfo[] certificateInfos = null;
	/**
	 * A value whose remainder by 1000 is zero makes requestOperation and requestDiscover look for
	 * an installed FIDO client first; for example 2000 is checked and 1001 is not.
	 */
	private int fidoType = MAGIC_FIDO_TYPE.FIDO;
	private Context context = null;
	private UAFClient.UAFClientFinishCallback finishCallback = null;
	private boolean skipAuthCheck = false;
	private boolean reuseSession = false;

	/**
	 * Both fields are assigned only when completeResponse sees status 1200; other statuses keep
	 * the earlier values.
	 */
	private String postData = null;
	private Token[] additionalTokens = null;

	/**
	 * Created lazily in handleAdditionalData and only appended to in this class, so entries build
	 * up across operations on one instance.
	 */
	private ArrayList<byte[]> signedDataList = null;
	private byte[] pendingData = null;
	
	/**
	 * Cleared at the start of each requestOperation and replaced by storeExtraData, so the value
	 * last stored by any instance is the one seen.
	 */
	public static Hashtable<String, Object> extraData = null;

	/**
	 * The context kept here is used for resource strings and the locale; the context arguments of
	 * the other methods are cast to Activity for logging, so they must be Activity instances.
	 */
	public UafOperationHandler(Context context, int fidoType, UAFClient.UAFClientFinishCallback callback) {
		this.context = context;
		this.fidoType = fidoType;
		this.finishCallback = callback;
	}
	/**
	 * If true, requestOperation skips both the registered user data check and the FIDO client launch.
	 * @param skipAuthCheck
	 */
	protected final void setSkipAuthCheck(boolean skipAuthCheck) {
		this.skipAuthCheck = skipAuthCheck;
	}
	/**
	 * Sets the flag that is handed to the FIDO client launcher before an operation starts.
	 * @param reuse
	 */
	protected final void setReuseSession(boolean reuse) {
		this.reuseSession = reuse;
	}
	/*===================================================================
	 * RP Server 통신 시작 FIDO Client 호출
	 *===================================================================*/
	protected final Bundle requestOperation(Context context, String responseText, String channelBindings, int requestCode,
											String intentType, String exclusiveData) {

		FidoLogger.debug(logTag, "reqOperation >> requestUAFTypeCallback : " + responseText);
		// Cleared first so extra data from an earlier operation cannot show up in this one.
		extraData = null;

		if(responseText == null || responseText.isEmpty()) {
			// The cast throws ClassCastException if the caller passes a Context that is not an
			// Activity.
			FidoLogger.error(((Activity)context).getLocalClassName(), "Server response is null");
			String error = ResourceStrings.getResourceString(this.context, "INVALID_PARAMETER") + "(Server response is null)";
			return makeErrorBundle(FidoResult.ERROR_INVALID_PARAMETER, error);
		}
		ReturnUAFRequest resMsg;
		try {
			resMsg = ReturnUAFRequest.fromJSON(responseText);
		} catch (Exception e) {

			e.printStackTrace();
			String error = ResourceStrings.getResourceString(this.context, "JSON_PARSER") + "(" +  e.getMessage() + ")";
			return makeErrorBundle(FidoResult.ERROR_JSON_PARSER, error);
		}
		// Any status other than 1200 ends here. The message comes from StatusCode, in Korean when
		// the device language is "ko", and falls back to the raw uafRequest text when no message
		// is known.
		if (resMsg.getStatusCode() != 1200L) {
			FidoLogger.debug(((Activity) context).getLocalClassName(), "ReturnUAFRequest statuscode = " + resMsg.getUafRequest());
			int errorCode = (int)resMsg.getStatusCode();
			String errorMsg = StatusCode.getStatusMessage(errorCode);

			Locale systemLocal = this.context.getResources().getConfiguration().locale;
			String language = systemLocal.getLanguage();
			if(language.equals("ko")) {
				errorMsg = StatusCode.getStatusMessage_KO(errorCode);
			}

			// For 1500 the uafRequest holds a server exception whose code is offset by 10000; for
			// example, messageCode 3 becomes 10003. If parsing fails, 1500 stays with the status
			// message or the raw text.
			if (errorCode == 1500){
				try {
					UAFMessage uafMsg = UAFMessage.fromJSON(resMsg.getUafRequest());
					RPServerException rpException = RPServerException.fromJSON(uafMsg.getUafProtocolMessage());
					errorCode = 10000 + rpException.getMessageCode();
					errorMsg = rpException.getConvertServerMessage(this.context);
				} catch (Exception err) {
					err.printStackTrace();

					if (errorMsg == null) {
						errorMsg = resMsg.getUafRequest();
					}
				}
			}else if(errorMsg==null){
				errorMsg = resMsg.getUafRequest();
			}
			return makeErrorBundle(errorCode, errorMsg);
		}

		FidoLogger.debug(((Activity)context).getLocalClassName(), "call startActivityForResult");
		// A new launcher replaces any earlier one, so later handleResponse and completeResponse
		// calls use this launcher even if an error is returned below.
		launcher = new UafClientLauncher(context, fidoType);

		// This success bundle is also the result when skipAuthCheck is set, in which case no
		// client is launched at all.
		Bundle result = makeErrorBundle(0,
				ResourceStrings.getResourceString(this.context, "SUCCESS"));

		if (!skipAuthCheck) {
			boolean exist = true;
			try {
				// Only an "Auth" operation needs stored key handles; any other op leaves exist
				// true and goes on to launch.
				if (resMsg.getOp().equalsIgnoreCase("Auth")) {
					// 등록/인증 구분자가 "인증" 일 때만
					Class.forName("com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper");
					ASMDBHelper dbHelper = ASMDBHelper.getInstance(context);
					dbHelper.beginTransaction();
					// The count is read between beginTransaction and endTransaction; zero handles
					// means no registered user and ends with ERROR_NOT_EXIST_USER_DATA.
					int keyHandlesCount = dbHelper.getKeyHandlesCount();
					dbHelper.endTransaction();
					if (keyHandlesCount > 0) {
						FidoLogger.debug(Registration.class.getName(),
								"\ub4f1\ub85d \ub41c \uc0ac\uc6a9\uc790\uac00 \uc788\uc74c.");
						exist = true;
					} else {
						exist = false;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			if (exist == false){
				FidoLogger.debug(((Activity) context).getLocalClassName(), "S/W Authenticator does not exist keyIDs");
				return makeErrorBundle(FidoResult.ERROR_NOT_EXIST_USER_DATA,
						ResourceStrings.getResourceString(this.context, "NOT_EXIST_USER_DATA"));
			}

			try {
				boolean exists = true;

				// Only types with a zero remainder by 1000 check for an installed client; all
				// other types assume the client exists.
				if ((this.fidoType % 1000) == 0) {
					exists = launcher.findUafClient();

				}
				if (exists) {
					// Passes the setReuseSession flag to the launcher before the launch, since the
					// launch is when it is used.
					launcher.setDivideAuthStep(reuseSession);
					launcher.startUafOperation(intentType, resMsg.getUafRequest(), channelBindings, requestCode,
							exclusiveData,finishCallback);
					// The success bundle only reports that the launch was started; the client's
					// outcome is delivered separately.
					return result;
				} else {
					return makeErrorBundle(FidoResult.ERROR_NOT_MATCH_FIDO_CLIENT, ResourceStrings.getResourceString(this.context, "NOT_MATCH_FIDO_CLIENT"));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return makeErrorBundle(FidoResult.ERROR_NOT_MATCH_FIDO_CLIENT, ResourceStrings.getResourceString(this.context, "NOT_MATCH_FIDO_CLIENT"));
			} catch (RpException e) {
				e.printStackTrace();
				// An RpException from the launcher is reported with code 255 and its own message.
				return makeErrorBundle(255, e.getMessage());
			}
		}
		return result;
	}
	/*===================================================================
	 * 검증 서버 응답 처리
	 *===================================================================*/
	protected final Bundle handleResponse(Context context, Intent data) {
		FidoLogger.debug(logTag, "2. resOperation");
		String errorMessage;

		// A result that carries the KFIDO status extra is handled wholly by responseInit and
		// returned unchanged.
		Bundle resultBundle = responseInit(data);
		if (resultBundle != null)
			return resultBundle;

		// launcher 가 없으면 새로 생성
		if (launcher == null)
			launcher = new UafClientLauncher(context, fidoType);

		// getExtras() must be non-null here, unlike the KFIDO path, which read the extras directly
		// from the Intent.
		String compName = data.getExtras().getString("componentName");
		if (compName != null) {
			// The returning component must contain the package name of the last launched client.
			// This is a substring test through indexOf, and it is skipped when no component name
			// is sent.
			if (compName.indexOf(UafClientLauncher.getLastPackageName()) == -1) {
				// packagename isn't equal
				return makeErrorBundle(FidoResult.ERROR_NOT_MATCH_FIDO_CLIENT, "Not Match Sending FIDO Client with Receive FIDO Client");
			}
		}

		// UAFIntentType must be present, because equalsIgnoreCase is called on it directly.
		String UAFIntentType = data.getExtras().getString("UAFIntentType");
		// The default result has code 0 and a null message, unlike other success bundles, which
		// carry the SUCCESS string.
		resultBundle = makeErrorBundle(0, null);

		if (UAFIntentType.equalsIgnoreCase("UAF_OPERATION_RESULT")) {

			// getShort gives 0 when the extra is missing, and that is read as success.
			short errorCode = data.getExtras().getShort("errorCode");
			String UafMsg = data.getExtras().getString("message");

			if (errorCode != 0) {
				FidoLogger.debug(((Activity)context).getLocalClassName(), "erroCode : " + errorCode);

				if (UafMsg!=null) {
					// Even on a client error, any message is decoded into extraData before the
					// error is returned.
					storeExtraData(UafMsg);
				}

				errorMessage = RpException.getErrorMessage(this.context, errorCode);

				// The client code is converted to an RP code, while the message is looked up from
				// the original client code.
				return makeErrorBundle(RpException.toRpErrorCode(errorCode), errorMessage);
			} else {

				if (UafMsg != null) {
					FidoLogger.debug(((Activity)context).getLocalClassName(), "uafmsg = " + UafMsg);

					// response merge uaf message
					try {
						FidoLogger.debug(((Activity)context).getLocalClassName(), "RegRespons in..");
						FidoLogger.debug(((Activity)context).getLocalClassName(), UafMsg);

						// Only the protocol message goes into the SendUAFResponse that the caller
						// sends to the server; additional data is consumed locally first.
						UAFMessage uafMsg = UAFMessage.fromJSON(UafMsg);
						FidoLogger.debug(((Activity)context).getLocalClassName(),
								"uafmsg = " + uafMsg.getUafProtocolMessage());
						SendUAFResponse response = new SendUAFResponse();

						// 서버 전송용
						response.setUafResponse(uafMsg.getUafProtocolMessage());
						// This step can throw on an entry without an "id", which the catch below
						// reports as a parser error.
						handleAdditionalData(uafMsg);

						String sdata = response.toJSON();

						FidoLogger.debug(((Activity)context).getLocalClassName(), "[GEN] server send msg is "
								+ response.getContext());
						FidoLogger.debug(((Activity) context).getLocalClassName(), "[GEN] server send msg is "
								+ sdata);
						FidoLogger.debug(((Activity)context).getLocalClassName(), "uafmsg.getUafProtocolMessage() = "
								+ uafMsg.getUafProtocolMessage());


						// The caller reads the server-bound JSON from "MessageData"; a null
						// message on success leaves this key absent.
						resultBundle.putString("MessageData", sdata);

					} catch (Exception error) {
						error.printStackTrace();
						errorMessage = "UAFRes parser error : " + error.getMessage();
						return makeErrorBundle(FidoResult.ERROR_JSON_PARSER, errorMessage);
					}
				}
			}
		} else if (UAFIntentType.equalsIgnoreCase("DISCOVER_RESULT")) {

			// 설치된 Authenticator 정보 발송
			String errorText;
			short errorCode = data.getExtras().getShort("errorCode");
			FidoLogger.debug(((Activity)context).getLocalClassName(), "errorCode = " + errorCode);
			if (errorCode == 0) {
				String sData = data.getExtras().getString("discoveryData");

				if (sData != null) {
					FidoLogger.debug(((Activity)context).getLocalClassName(), "discovermsg = " + sData);

					resultBundle.putString("DiscoverData", sData);
				}


				//########## Discover 성공후 서명용 인증서 list 추출 ############/
				String kexclusiveData = data.getStringExtra("kexclusiveData");

				String certSubjectDN = null;

				// The subject DN of the first certificate is returned as "userNameKey". An empty
				// array or a parse error throws inside the try and becomes ERROR_JSON_PARSER,
				// although certificateInfos may already have been replaced.
				if (kexclusiveData != null) {
					try {
						KExclusiveData kexclusiveDataObj = new KExclusiveData();
						kexclusiveDataObj.fromJSON(kexclusiveData);
						this.certificateInfos = kexclusiveDataObj.getKCertificateInfo();

						certSubjectDN  = certificateInfos[0].getSubjectDN();
					} catch (Exception e) {
						e.printStackTrace();
						errorMessage = ResourceStrings.getResourceString(this.context, "JSON_PARSER");
						return makeErrorBundle(FidoResult.ERROR_JSON_PARSER, errorMessage);
					}
					resultBundle.putString("userNameKey", certSubjectDN);
				} else {

					// Without exclusive data the whole result is replaced, so any DiscoverData
					// already added is lost.
					FidoLogger.debug(((Activity)context).getLocalClassName(), "Does not registered SignCert");

					errorMessage = ResourceStrings.getResourceString(this.context, "NOT_REGISTER_SIGNCERT");
					resultBundle = makeErrorBundle(FidoResult.ERROR_NOT_REGISTER_SIGNCERT, errorMessage);

				}

			} else {
				// Every nonzero discovery code is reduced to ERROR_UNKNOWN with a fixed text.
				errorText = "Discover failed";
				FidoLogger.debug(logTag, "9999 (ERROR_UNKNOWN) : " + errorText + " ");

				resultBundle = makeErrorBundle(FidoResult.ERROR_UNKNOWN, errorText);

			}
		}

		else {
			// For any other intent type, a message is stored as extra data whatever the error
			// code; a zero code returns code 0 with a null message.
			String UAFMsg = data.getExtras().getString("message");

			if (UAFMsg != null) {
				storeExtraData(UAFMsg);
			}

			short errorCode = data.getExtras().getShort("errorCode");

			if (errorCode != 0) {
				FidoLogger.debug(((Activity)context).getLocalClassName(), "erroCode : " + errorCode);

				int errorCodeRP = RpException.toRpErrorCode(errorCode);
				// Both branches take the message from the original code; they differ only in
				// whether the converted code is returned.
				if (errorCodeRP == errorCode)
					return makeErrorBundle(errorCode, RpException.getErrorMessage(this.context, errorCode));
				return makeErrorBundle(errorCodeRP, RpException.getErrorMessage(this.context, errorCode));
			}
		}
		return resultBundle;

	}
	/*===================================================================
	 * Discover 결과로 받은 인증서 정보를 리턴
	 *===================================================================*/
	protected final KCertificateInfo[] getCertificateInfos() {
		// Null until a discovery result with exclusive data has been handled.
		return this.certificateInfos;
	}

	/*===================================================================
	 * PostData를 응답으로 받은 경우에 해당 응답을 얻어옴.
	 *===================================================================*/
	protected final String getPostData() {
		FidoLogger.debug(logTag, "getPostDataFromServer");
		// Holds the value from the last completion with status 1200, or null if there was none.
		return postData;
	}

	/*===================================================================
	 * 여러개의 Token을 응답으로 받은 경우에 해당 Token을 얻어옴.
	 *===================================================================*/
	protected final Token[] getAdditionalTokens() {
		FidoLogger.debug(logTag, "getTokenListFromServer");
		return additionalTokens;
	}
	/*===================================================================
	 * RP Server 통신 종료를 알림
	 *===================================================================*/
	protected final Bundle completeResponse(Context context, String responseText,
											String messageUAFRequest) {

		FidoLogger.debug(logTag, " resCompletion responseBody : " + responseText);
		FidoLogger.debug(logTag, " resCompletion uafMessage : " + messageUAFRequest);
		Bundle resultBundle;

		// An empty or null body is rejected before parsing, so no completion status reaches the
		// client.
		if(responseText == null || responseText.isEmpty()) {
			FidoLogger.error(((Activity)context).getLocalClassName(), "server response is null");
			String error = ResourceStrings.getResourceString(this.context, "INVALID_PARAMETER") + "(server response is null)";
			return makeErrorBundle(FidoResult.ERROR_INVALID_PARAMETER, error);
		}
        ServerResponse serverResponse;
		try {
			serverResponse = ServerResponse.fromJSON(responseText);
		} catch (Exception e1) {
			e1.printStackTrace();
			// When parsing fails, the raw response text itself becomes the error message.
			String error = responseText;
			return makeErrorBundle(FidoResult.ERROR_JSON_PARSER, error);
		}
		int statusCode = serverResponse.getStatusCode();
		//==========================================================================
		//  RP Server 응답 설정
		//==========================================================================
		try {
			
			// The client is told about completion before the status is checked, so it hears of
			// success and failure alike. A new request from the server takes the place of the
			// message passed in, which is otherwise wrapped in a UAFMessage.
			if (serverResponse.getNewUAFRequest() != null) {
				sendCompletionStatus(context, (short) statusCode, serverResponse.getNewUAFRequest());
			} else {
				UAFMessage uafMessage = new UAFMessage();
				uafMessage.setUafProtocolMessage(messageUAFRequest);

				sendCompletionStatus(context, (short) statusCode, uafMessage.toJSON());
			}

			//==========================================================================
			//  RP Server 응답 성공 시
			//==========================================================================
			switch (statusCode) {

				// Only success stores post data and additional tokens for the getters.
				case 1200:
				{
					FidoLogger.debug(((Activity)context).getLocalClassName(), "server response for registration is success.." +
							"\n" + "resmsg is " + responseText);

					postData = serverResponse.getPostData();
					additionalTokens = serverResponse.getAdditionalTokens();

	                String error = ResourceStrings.getResourceString(this.context, "SUCCESS");

	                resultBundle = makeErrorBundle(0, error);

					break;
				}

				//==========================================================================
				//  RP Server 응답 실패 시
				//==========================================================================

				default:
				{
					// Every status except 1200 and 1500 arrives here; Java still matches case 1500
					// below even though it is written after default. The message is localized for
					// "ko" and falls back to the raw response.
					FidoLogger.error(((Activity)context).getLocalClassName(), "server response for authentication is fail.. " +
							"\n" + "resmsg is " + responseText);

					String errorMsg = StatusCode.getStatusMessage(statusCode);

					Locale systemLocal = this.context.getResources().getConfiguration().locale;
					String language = systemLocal.getLanguage();
					if(language.equals("ko")) {
						errorMsg = StatusCode.getStatusMessage_KO(statusCode);
					}

					String returnvar = errorMsg;
					if (errorMsg == null) {
						returnvar = responseText;
					}
					resultBundle = makeErrorBundle(statusCode, returnvar);
					break;
				}
				//==========================================================================
				// RP Server 응답 오류 reason
				//==========================================================================
				case 1500:
				{
					// The description holds a server exception; for example, messageCode 7 gives
					// 10007. If parsing fails, 1500 is kept with the raw description.
					String returnvar;
					int rpErrorCode = statusCode;

					try {
						RPServerException returnException = RPServerException.fromJSON(serverResponse.getDescription());
						rpErrorCode  = 10000 +  returnException.getMessageCode();
						returnvar = returnException.getConvertServerMessage(this.context);
					} catch (Exception err) {
						err.printStackTrace();
						returnvar = serverResponse.getDescription();
					}

					resultBundle = makeErrorBundle(rpErrorCode, returnvar);
					break;
				}
			}
		} catch (Exception e) {
			// Failures from sendCompletionStatus, such as a missing launch intent or launcher, and
			// JSON errors all become ERROR_UNKNOWN.
			e.printStackTrace();
			FidoLogger.debug(logTag, "9999 (ERROR_UNKNOWN) : resCompletion eror : " + e.getMessage());
			return makeErrorBundle(FidoResult.ERROR_UNKNOWN, e.getMessage());
		}
		return resultBundle;
	}
	/*===================================================================
	 * 1. DiscoverRequestFIDOType를 가지고 FIDOclient 기동
	 *===================================================================*/
	protected final Bundle requestDiscover(Context context, String intentType, int requestCode, int discoverKey) {

		// An existing launcher is reused, and in that case discoverKey is not applied.
		if (launcher == null)
			launcher = new UafClientLauncher(context, discoverKey, this.fidoType);

		Bundle result = makeErrorBundle(0,
				ResourceStrings.getResourceString(this.context, "SUCCESS"));
		try {
			//0. check fido client
			boolean isExist = true;
			if ((this.fidoType % 1000 )== 0) {
				isExist = launcher.findUafClient();

			}
			// 1. Discover call fido client
			if (isExist) {
				// Discovery sends no request, channel bindings or exclusive data; its result is
				// the DISCOVER_RESULT type that handleResponse handles.
				launcher.startUafOperation(intentType, null, null, requestCode,null,finishCallback);
			} else {
				return makeErrorBundle(FidoResult.ERROR_NOT_MATCH_FIDO_CLIENT, ResourceStrings.getResourceString(this.context, "NOT_MATCH_FIDO_CLIENT"));
			}
		} catch (PackageManager.NameNotFoundException eq) {
			eq.printStackTrace();
			FidoLogger.debug(logTag, "9999 (ERROR_UNKNOWN) : reqDiscover eror : " + eq.getMessage());

			// Here a missing package gives ERROR_UNKNOWN, whereas requestOperation reports
			// ERROR_NOT_MATCH_FIDO_CLIENT.
			return makeErrorBundle(FidoResult.ERROR_UNKNOWN, eq.getMessage());

		} catch (RpException e) {
			e.printStackTrace();
			return makeErrorBundle(255, e.getMessage());
		}
		return result;
	}
	/*===================================================================
	 * KContext 조회 요청으로 ASMProcessor액티비티 기동
     * 정상 기동 시 FidoResult를 return
	 *===================================================================*/
	protected final FidoResult startAsmProcessor(Context context, String requestBundle
			,int requestCode,ASMProcessor.ASMProcessorResultCallback callback){
		// Same as startAsmProcessorActivity with the command fixed to Type_GetKContext.
		return startAsmProcessorActivity(context,requestBundle,requestCode,KFIDOType.Type_GetKContext,callback);
	}
	/*===================================================================
	 * RequestBundle 정보와 함께 ASMProcessor액티비티 기동
	 * 정상 기동 시 FidoResult를 return
	 * requestBundle 정보 존재하는 경우 에 대한 공통 처리
	 *===================================================================*/
	protected final FidoResult startAsmProcessorActivity
	(Context context, String requestBundle,int requestCode,String command,ASMProcessor.ASMProcessorResultCallback callback){
		// The component is resolved in the caller's own package, so the ASM activity has to be
		// part of the same app.
		String componentName = "com.dream.magic.fido.authenticator.asm.api.ASMProcessorActivity";
		// Create the Intent
		Intent intent = new Intent();
		String packageSourceName = context.getPackageName();
		// result value
		FidoResult resultBundle = new FidoResult(0,
				ResourceStrings.getResourceString(this.context, "SUCCESS"));
		intent.setComponent(new ComponentName(packageSourceName, componentName));
		intent.putExtra("message", command);
		// The request bundle is optional; without it only the command is sent.
		if(requestBundle != null) {
			intent.putExtra(KFIDOType.ReqKMessage, requestBundle);
		}
		// The intent goes to an ASMProcessor, which is given the callback first so it is in place
		// before the start.
		ASMProcessor mProcessor = new ASMProcessor(context);
		mProcessor.setASMProcessorCallback(requestCode, callback);
		mProcessor.startASMProcessor(intent);
		return resultBundle;
	}

	protected final ArrayList<byte[]> getSignedDataList(){
		// Returns every signed data entry gathered on this instance, or null if none has been
		// seen.
		return this.signedDataList;
	}
	
	/**
	 * Handles a result that carries the KFIDO status extra; returns null when that extra is absent.
	 * @param data
	 * @return
	 */
	private Bundle responseInit(Intent data) {

		Bundle resultBundle;
		short resStatus;
		String resMessage = null;

		resultBundle = makeErrorBundle(0, ResourceStrings.getResourceString(this.context, "SUCCESS"));
		// -72 is used as the default, so it marks an Intent without the status extra, which the
		// caller then handles as a normal client result.
		resStatus = data.getShortExtra(KFIDOType.ResStatus, (short) -72);

		if (resStatus == -72)
			return null;

		resMessage = data.getStringExtra(KFIDOType.ResMessage);

		if (resStatus != 0) {
			FidoLogger.debug(logTag, "9999 (ERROR_UNKNOWN) responseInit >> resStatus : " + resStatus + " resMessage : " + resMessage);

			// Status 8000 is passed through as is, and every other nonzero status becomes 9999
			// with the client's message.
			if(resStatus == 8000){
				resultBundle = makeErrorBundle(8000, resMessage);
			}else{
				resultBundle = makeErrorBundle(9999, resMessage);
			}
		} else {
			String userNameKey = null;
			// User name & Key Identifier Return
			try {
				// On status 0 the message must be a certificate-info JSON with a subject DN;
				// anything else yields a parser error.
				userNameKey = KCertificateInfo.fromJSON(resMessage).getSubjectDN();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (userNameKey == null) {
				return makeErrorBundle(FidoResult.ERROR_JSON_PARSER, ResourceStrings.getResourceString(this.context, "JSON_PARSER"));
			}
			resultBundle.putString("userNameKey", userNameKey);
		}
		return resultBundle;

	}

	/**
	 * This method send the completion of response to sdk chain. Forwarded server response is used to fidoclient.
	 */
	private void sendCompletionStatus(Context context, short status, String responseMessage) throws RpException {

		// The completion status is sent on the launcher's launch intent, so the launcher must
		// exist and must already have launched a client.
		Intent resIntent = launcher.getLaunchIntent();
		if (resIntent == null)
			throw new RpException("Not initialized Fido client app");

		resIntent.putExtra("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS");
		resIntent.putExtra("responseCode", status);
		if (responseMessage != null)// NewRequest
			resIntent.putExtra("message", responseMessage);

		// A new UAFClient starts the client again with the completion intent; no result is read
		// back here.
		UAFClient e2e = new UAFClient(context);
		e2e.startUAFClient(resIntent);

	}

	/**
	 * Success results use this same builder with code 0.
	 */
	private static Bundle makeErrorBundle(int errorCode, String message) {
		Bundle resultBundle = new Bundle();
		resultBundle.putInt("ErrorCode", errorCode);  // 결과값
		resultBundle.putString("ErrorMessage", message); // 결과메시지
		return resultBundle;
	}


	private void handleAdditionalData(UAFMessage uafMessage)
	{
		// Additional Data Parsing.
		
		if(uafMessage.getAdditionalData() instanceof ArrayList<?>) {
			FidoLogger.debug(UafOperationHandler.class.getName(), "Additional Data");
			ArrayList<LinkedTreeMap<String,String>> list = (ArrayList<LinkedTreeMap<String, String>>) uafMessage.getAdditionalData();
			for(int i=0; i < list.size(); i++) {
				LinkedTreeMap<String, String> map = list.get(i);
				String id = map.get("id");
				// Every entry needs an "id", or the call throws NullPointerException.
				if(id.equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")) {
					if(this.signedDataList == null)
						this.signedDataList = new ArrayList<byte[]>();

					String data = map.get("data");
					// Each signed data entry is decoded from Base64URL and appended, so repeated
					// entries are all kept.
					this.signedDataList.add(Base64URLHelper.decode(data));
				}
				// Any later extra-data entry replaces the value stored by an earlier one.
				if(map.get("id").equalsIgnoreCase("ID_KFIDO_EXTRA_DATA")) {
					String strData = map.get("data");
					storeExtraData(strData);
				}


			}
		}
	}
	
	private static void storeExtraData(String strData) {
		try {
			// A null decode leaves extraData unchanged. A failure during decoding, deserialization
			// or the cast is printed and also leaves the earlier value in place.
			byte[] extra = Base64URLHelper.decode(strData);
			if(extra == null)
				return;
			
			extraData = (Hashtable<String, Object>) ConvertObject.ByteArrayToObject(extra);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
