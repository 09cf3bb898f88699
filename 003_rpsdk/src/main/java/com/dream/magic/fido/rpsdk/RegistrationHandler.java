/*
 * Runs a FIDO registration as a chain of Handler messages, numbered 1 to 7, that each post the
 * next stage with sendEmptyMessage. Stage 1 checks the user name and the client, stage 2 reads any
 * pending activity result, and stage 3 sends the request built from the params to serverUrl. The
 * HTTP callback then starts the UAF operation bound to the server certificate. Stage 4 turns the
 * result intent into a response message, stage 5 posts it to resultUrl, and stage 6 reports the
 * outcome. The fields intent, result, responseData, userNameKey and registered carry state between
 * stages and callbacks.
 */
package com.dream.magic.fido.rpsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.FidoSdkStarter;
import com.dream.magic.fido.rpsdk.client.Registration;
import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.https.HttpHelper;
import com.dream.magic.fido.rpsdk.https.ResponseCallback;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.ProgressDialogHelper;
import com.dream.magic.fido.uaf.application.GetUAFRequest;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.protocol.kfido.KExclusiveData;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public class RegistrationHandler extends Handler
{

	private final String logTag	= RegistrationHandler.class.getSimpleName();

	private final String regOpType	= "Reg";

	/**
	 * Used for progress dialogs, resource strings and every call into the UAF operation handler.
	 */
	private Context				context			= null;

	/**
	 * Chooses the branch in stage 1, whether KFIDO signed data is reported, and whether failures
	 * go to stage 7 or stage 6.
	 */
	private int					operationType	= MAGIC_FIDO_TYPE.FIDO;

	/**
	 * Request parameters for the RP context; stage 1 reads "userName", and makeUafRequest may add
	 * it from userNameKey.
	 */
	private Hashtable<Object, Object>		params			= null;

	/**
	 * Certificate JSON; when non-null, stage 2 reads the activity result and requestRegistration
	 * embeds a KCertificate in the app ID.
	 */
	private String				certJson		= null;
	private String				serverUrl		= null;
	private String				resultUrl		= null;

	/**
	 * Long-lived UAF operation handler shared by handleActivityResult, requestRegistration, the
	 * HTTP callback and stage 6.
	 */
	private UafOperationHandler	uafOperation	= null;

	/**
	 * UAF response message captured on a successful handleActivityResult; stage 5 sends it and
	 * onResponse passes it to completeResponse.
	 */
	private String				responseData	= null;
	/**
	 * User name key returned by the client when params have no "userName"; makeUafRequest puts it
	 * back for KFIDO.
	 */
	private String				userNameKey		= null;
	/**
	 * Result intent shared between stages; stages 2 and 4 set it to null after reading it, so each
	 * result is processed only once.
	 */
	private Intent				intent			= null;

	/**
	 * Set only by onResponse; stage 6 delivers the auth data only when it is true.
	 */
	private boolean				registered		= false;

	/**
	 * Outcome of the most recent step; stage 6 reports it to onComplete, so each failure path must
	 * set it before posting 6.
	 */
	private FidoResult			result			= null;

	private boolean				progressVisible	= true;

	/**
	 * The setters fill these, and requestRegistration copies them into KExclusiveData when
	 * non-null, so they must be set before the server response arrives.
	 */
	private byte[] reqAuthExt = null;
	private ArrayList<byte[]> tobeSignData = null;
	/**
	 * Taken from the result intent on every handleActivityResult call, errors included; stage 6
	 * passes it on when present.
	 */
	private byte[] userRandom = null;

	private ASMProcessor.ASMProcessorResultCallback	asmCallback		= null;

	private UAFClient.UAFClientFinishCallback		finishCallback	= null;

	public RegistrationHandler(Context context, int type, Hashtable<Object, Object> regiParams, String exAuth, String reqUrl, String resUrl, ASMProcessor.ASMProcessorResultCallback resultcallback, UAFClient.UAFClientFinishCallback regiCallback)
	{
		FidoLogger.log(logTag, "new SDKRegistHandler 생성자");

		this.context = context;
		this.operationType = type;

		this.serverUrl = reqUrl;
		this.resultUrl = resUrl;

		this.params = regiParams;
		this.certJson = exAuth;

		// Built once here with the finish callback; the KFIDO paths in stages 1 and 7 create their
		// own short-lived handlers instead.
		this.uafOperation = new UafOperationHandler(this.context, this.operationType, regiCallback);
		FidoLogger.log(logTag, "SDKRegistHandler start new UAFOperation (mUAFOper)");

		this.asmCallback = resultcallback;
		this.finishCallback = regiCallback;

		// HttpHelper.setTimeouts is a static call, so these timeouts apply to every later request
		// that goes through HttpHelper, not only this one.
		HttpHelper.setTimeouts(KFIDOType.mConnectTimeOut, KFIDOType.mReadTimeOut);
	}

	public final void disableProgress()
	{
		// Must be called before the first message; every show call passes this flag.
		this.progressVisible = false;
	}

	public final void setIntent(Intent act)
	{
		// Supplies the activity result that stages 2 and 4 read; without it both stages fail with
		// ERROR_INVALID_PARAMETER.
		this.intent = act;
	}

	// 실제 호출부분
	@Override
	public void handleMessage(Message message)
	{
		super.handleMessage(message);
		switch (message.what)
		{
			case 1:
			{
				// ======================================================
				// 1. Check userName , FIDO플러그인 확인 
				// ======================================================
				FidoLogger.log(logTag, "handler Stage01_InitRegistration ");
				TimeUtil.timeEnd("FIDO Regist Handler");
				TimeUtil.timeStart("FIDO step1");
				
				ProgressDialogHelper.show(context, progressVisible);
			
				if ( params != null && params.containsKey("userName") )
				{
					String userName = (String) params.get("userName");
					
					// Only spaces are removed for the emptiness test, but the 128 limit counts the
					// original string, so "   " fails as an invalid user name and a 129-character
					// name fails as an invalid parameter.
					String convertStr = userName.replaceAll(" ","");
					
					if( convertStr.length() > 0 )
					{
						if ( userName.length() > 128 )
						{
							result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context,"INVALID_PARAMETER") );
							sendEmptyMessage(6);
							return;
						}
					}
					else
					{						
						result = new FidoResult(FidoResult.ERROR_INVALID_USERNAME, ResourceStrings.getResourceString(context,"INVALID_USERNAME") );
						sendEmptyMessage(6);
						return;
					}
				}
				
				// Any exception while looking for the client leaves this false, which counts as
				// the client not being found.
				boolean bCheckFidoPlugin = false;
				
				try
				{
					UafClientLauncher mUAFClient = new UafClientLauncher(context, operationType);
					bCheckFidoPlugin = mUAFClient.findUafClient();
				}
				catch (Exception e)
				{
				}
				
				// Only the remainder mod 1000 matters here: a type of 3000 gives 0 and needs the
				// client, while a type of 3005 gives 5 and skips this check.
				int nCheckType = (operationType % 1000);
				
				// only modes that are multiples of 1000 require the client
				if (bCheckFidoPlugin == false && nCheckType == 0)
				{
					result = new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context,"CANNOT_USE_FIDO") );
					sendEmptyMessage(6);
					return;
				}
				
				switch (operationType)
				{
					case MAGIC_FIDO_TYPE.MANUFACTURE:
					case MAGIC_FIDO_TYPE.SAMSUNG:
					{
						// These two types only report success here, then continue to stage 2 with
						// an empty intent.
						result = new FidoResult(0, ResourceStrings.getResourceString(context,"SUCCESS"));
						break;
					}
						
					case MAGIC_FIDO_TYPE.FIDO:
					{
						ProgressDialogHelper.hide();
						result = new FidoResult(0, ResourceStrings.getResourceString(this.context,"SUCCESS"));
						break;
					}

					case MAGIC_FIDO_TYPE.KFIDO:
					{
						ProgressDialogHelper.hide();
						UafOperationHandler asmOperation = new UafOperationHandler(context,operationType, finishCallback);
						// KFIDO hands control to the ASM processor with code 161; on success no
						// stage is posted from here, so the flow depends on the processor's
						// callback.
						result = asmOperation.startAsmProcessor(context, certJson, 161, asmCallback);
				
						break;
					}
					default:
						result = null;
						break;
				}
				
				if (result.getErrorCode() != 0)
				{
					sendEmptyMessage(6);
				}
				else
				{
					if( operationType != MAGIC_FIDO_TYPE.KFIDO )
					{
						// An empty intent lets stage 2 pass its null check; with certJson set,
						// handleActivityResult still reads this empty intent.
						intent = new Intent();
						sendEmptyMessage(2);
					}	
				}

				break;
			}
			case 2:
			{
				// ======================================================
				// 2. Process the initial result before making the UAF Request Message
				// ======================================================
				FidoLogger.log(logTag, "handler Stage02_makeUAFRequest ");
				TimeUtil.timeEnd("FIDO step1");
				TimeUtil.timeStart("FIDO step2");
				
				ProgressDialogHelper.show(context, progressVisible);
				
				if ( intent == null )
				{
					result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context,"INVALID_PARAMETER") );
					sendEmptyMessage(6);
					return;
				}

				// Without certJson there is no pending activity result, so stage 2 goes straight
				// to building the request.
				if (certJson != null)
				{
					result = handleActivityResult(intent);
					intent = null;
					if (result.getErrorCode() != 0)
					{
						FidoLogger.log(logTag,"Error>> Check LastError() API");
						sendEmptyMessage(6);
						break;
					}
				}
				
				sendEmptyMessage(3);
				break;
			}
			case 3:
			{
				// ======================================================
				// 3. Send UAF Request Message
				// ======================================================
				FidoLogger.log(logTag, "handler Stage03_SendUAFRequestMessage ");
				TimeUtil.timeEnd("FIDO step2");
				TimeUtil.timeStart("FIDO step3 makeUAFRequest");
				// A null return covers every exception inside makeUafRequest, including missing or
				// empty params.
				String regRequest = makeUafRequest();
				
				if (regRequest == null)
				{
					result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context,"INVALID_PARAMETER") );
					sendEmptyMessage(6);
					break;
				}
				TimeUtil.timeEnd("FIDO step3 makeUAFRequest ");
				TimeUtil.timeStart("FIDO step3 Http send uafMessage ");
				// The server answer comes back through httpCallback.onResponseWithCertificate,
				// which hands the server certificate to the channel binding.
				HttpHelper.sendRequest(serverUrl, 1, regRequest, httpCallback);
				break;
			}
			case 4:
			{
				// ======================================================
				// 4. Processing UAF Request Message & make UAF Response Message
				// ======================================================
				FidoLogger.log(logTag, "handler Stage04_MakeUAFResponse ");
				TimeUtil.timeStart("FIDO step4");
				
				ProgressDialogHelper.show(context, progressVisible);

				if ( intent == null )
				{
					result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context,"INVALID_PARAMETER") );
					sendEmptyMessage(6);
					break;
				}
				
				// Reached only with a non-null intent, because the check above already posted
				// stage 6.
				Intent actIntent = intent;
				if (actIntent == null)
				{
					FidoLogger.log(logTag, "9999 (ERROR_UNKNOWN) actIntentData is null ");
					result = new FidoResult(FidoResult.ERROR_UNKNOWN, "onActivity Result Data is NULL");
					sendEmptyMessage(6);
					break;
				}

				// On success this stores the response message in responseData, which stage 5
				// sends.
				result = handleActivityResult(intent);
				intent = null;
				if (result.getErrorCode() != 0)
				{
					FidoLogger.log(logTag, "Error>> Check LastError() API");
					sendEmptyMessage(6);
					break;
				}
				else
				{
					sendEmptyMessage(5);
				}
				break;
			}
			case 5:
			{
				// ======================================================
				// 5. Send UAF Response Message
				// ======================================================
				FidoLogger.log(logTag, "handler Stage05_SendUAFResonseMessage ");
				TimeUtil.timeEnd("FIDO step4");
				TimeUtil.timeStart("FIDO step5 Http send uafResMessage ");
				// The answer comes back through httpCallback.onResponse, which finishes the
				// registration and posts stage 6 or stage 7.
				HttpHelper.sendRequest(resultUrl, 2, responseData, httpCallback);
				break;
			}

			case 6:
			{
				TimeUtil.timeEnd("parseUAFResponse ");
				// ======================================================
				// 6. Return UAF status & information to UI
				// ======================================================
				FidoLogger.log(logTag, "handler Stage06_ReturnResult ");

				// Each path that ends the flow passes through here, so any open progress dialog is
				// closed before the caller is notified.
				ProgressDialogHelper.hide();
				FidoLogger.log(logTag, "[Stage06_ReturnResult] mRegiResult :  " + registered);

				if (registered)
				{
					if (Registration.mTransCallback == null)
					{
						FidoLogger.log(logTag, "[Stage06_ReturnResult] Registration.mTransCallback is null");
					}
					else
					{
						FidoLogger.log(logTag, "[Stage06_ReturnResult] Registration.mTransCallback is not null");

					// The auth data calls go in a fixed order: the signed data list (1002 only),
					// post data, additional tokens, then userRandom when present. onComplete always
					// comes last.
					if( operationType == MAGIC_FIDO_TYPE.KFIDO)
					{
						Registration.mTransCallback.onByteList(this.uafOperation.getSignedDataList());
					}
					
					Registration.mTransCallback.onMessage(this.uafOperation.getPostData());
					Registration.mTransCallback.onTokens(this.uafOperation.getAdditionalTokens());

					if( userRandom != null )
					{
						Registration.mTransCallback.onBytes(this.userRandom);
					}
					}
				}
							
				TimeUtil.timeEnd("Callback fidoResult");
				// Records the end time with the result description and error code, whether or not
				// registration succeeded.
				CheckAuthTime.setFidoEndTime("등록 결과 : " + result.getDescription() + " ( " + result.getErrorCode()+ " ) ");
				if ( Registration.mTransCallback != null )
				{
					// Called whenever a callback is set, even after a failure; the data calls
					// above happen only when registered is true.
					Registration.mTransCallback.onComplete(registered, result);	
				}
				break;
			}
			
			case 7:
			{
				// Launcher mode error: hand the failure to the ASM processor
				ProgressDialogHelper.show(context, progressVisible);

				UafOperationHandler asmOperation = new UafOperationHandler(context,operationType, finishCallback);
				// Uses code 163 with the error registration type; only a failure to start the
				// processor ends the flow here, otherwise the processor takes over.
				FidoResult errorResult = asmOperation.startAsmProcessorActivity(context, certJson,163,KFIDOType.Type_ErrorKFIDOReg, asmCallback);

				if (errorResult.getErrorCode() != 0)
				{
					sendEmptyMessage(6);
				}
				
			    break;
			}
			
			default:
				break;
		}
	}

	private String makeUafRequest()
	{
		try
		{
			GetUAFRequest message = new GetUAFRequest();

			// A KFIDO flow with no "userName" reuses the key captured from the client; a null key
			// makes Hashtable.put throw, and the method returns null.
			if( operationType == MAGIC_FIDO_TYPE.KFIDO && params.containsKey("userName")==false )
			{
				params.put("userName", userNameKey);
			}
			
			String rpContext = buildRpContext();
			
			message.setOp(this.regOpType);
			message.setContext(rpContext);

			String userName = (String) params.get("userName");
			String deviceId = (String) params.get("deviceId");
			
			// These static fields keep the user and device for a later deregistration done outside
			// this handler.
			AsmListActivity.REST_DEREG_USERNAME = userName;
			AsmListActivity.REST_DEREG_DEVICEID = deviceId;
			
			// Dereg URL 저장
			String deregUrl = this.serverUrl.replace("processUafRequest", "requestDereg");
			if( !deregUrl.contains("?site=") )
				deregUrl += "?site=ADMIN";
			AsmListActivity.REST_DEREG_URL = deregUrl;
			
			return message.toJSON();
		}
		catch (Exception e)
		{
			FidoLogger.log(logTag, " makeUAFRequest error : " + e.getMessage());
			return null;
		}
	}

	private FidoResult handleActivityResult(Intent intent)
	{
		// The local Bundle hides the responseData field; only its "MessageData" string is copied
		// into the field.
		Bundle responseData = this.uafOperation.handleResponse(this.context, intent);
		int errorCode = responseData.getInt("ErrorCode");
		
		userRandom = intent.getByteArrayExtra("userRandom");

		if (errorCode != 0)
		{
			this.result = new FidoResult(errorCode, responseData.getString("ErrorMessage"));
		}
		else
		{
			this.result = new FidoResult(errorCode, "SUCCESS");
			this.responseData = responseData.getString("MessageData");
			// The user name key is kept only when the caller gave no name, so makeUafRequest can
			// fill it in later.
			if ( params.containsKey("userName") == false )
			{
				this.userNameKey = responseData.getString("userNameKey");
			}
		}

		return this.result;
	}

	// 인증정보 생성요청을 보냅니다.
	private FidoResult requestRegistration(X509Certificate serverCertificate, String uafServerRegMessage, int accessType)
	{
		// Channel binding needs the TLS certificate of the server, so without it no UAF operation
		// is started.
		if (serverCertificate == null)
		{
			return this.result = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER,ResourceStrings.getResourceString(context,"CHANNEL_BINDING"));
		}

		String channelBindingJson = null;
		try
		{		
			// Channel Bind data is DER Encoded data.
			ChannelBinding channelBinding = new ChannelBinding();
			// The DER encoding of the server certificate is what goes into the channel binding
			// JSON.
			channelBinding.setTLSServerCertificate(serverCertificate.getEncoded());
			channelBindingJson = channelBinding.toJSON();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return this.result = new FidoResult(FidoResult.ERROR_SET_CHANNEL_BINDING,ResourceStrings.getResourceString(context,"CHANNEL_BINDING")+ "(" + e1.getMessage() + ")");
		}
		
		String appID = null;
		try
		{
			if (this.certJson != null)
			{
				KCertificate kcertificate = KCertificate.fromJSON(this.certJson);
				
				boolean b_hasSignFiles = true;	
				// For delivery type 1 the certificate lives in files, so the folder must hold both
				// the sign certificate and the key; other types skip this check.
				if ( kcertificate.getDeliveryType() == 1 )
				{
					b_hasSignFiles = hasSignFiles(kcertificate.getCertPath());
				}
				
				if ( b_hasSignFiles )
				{
					// Any exception from validation or JSON building is reported as
					// ERROR_SET_KCERTIFICATE by the catch below.
					kcertificate.validCheckData();
					RegistrationHandler registrationhandler = this;

					KExclusiveData kexclusiveData = new KExclusiveData();
					com.dream.magic.fido.uaf.protocol.Version version = new com.dream.magic.fido.uaf.protocol.Version();
					version.setMajor((short) 1);
					version.setMinor((short) 0);
					kexclusiveData.setVersion(version);
									
					if (kcertificate != null )
					{
						kexclusiveData.setKCertificate(kcertificate);
					}
					
					if( registrationhandler.tobeSignData != null )
					{
						kexclusiveData.setTobeSignData(registrationhandler.tobeSignData);
					}
					
					if( registrationhandler.reqAuthExt != null )
					{
						kexclusiveData.setReqAuthExt(registrationhandler.reqAuthExt);
					}
					
					// The KExclusiveData JSON, version 1.0, is passed as the app ID argument of
					// requestOperation.
					appID = kexclusiveData.toJSON();
				}
				else
				{
					return this.result = new FidoResult(FidoResult.ERROR_INVALID_CERT_PATH,ResourceStrings.getResourceString(context,"INVALID_CERT_PATH"));
				}	
			}
			else
			{				
				// Without certificate JSON the app ID still carries version 1.0 plus any sign data
				// and extension set through the setters.
				RegistrationHandler registrationhandler = this;

				KExclusiveData kexclusiveData = new KExclusiveData();
				com.dream.magic.fido.uaf.protocol.Version version = new com.dream.magic.fido.uaf.protocol.Version();
				version.setMajor((short) 1);
				version.setMinor((short) 0);
				kexclusiveData.setVersion(version);
								
				if( registrationhandler.tobeSignData != null )
				{
					kexclusiveData.setTobeSignData(registrationhandler.tobeSignData);
				}
				
				if( registrationhandler.reqAuthExt != null )
				{
					kexclusiveData.setReqAuthExt(registrationhandler.reqAuthExt);
				}
				
				appID = kexclusiveData.toJSON();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return this.result = new FidoResult(FidoResult.ERROR_SET_KCERTIFICATE,ResourceStrings.getResourceString(context,"SET_KCERTIFICATE")+ "(" + e.getMessage() + ")");
		}
		// Launches the UAF operation with the server message, channel binding and access type;
		// only the returned error code decides success.
		Bundle result = this.uafOperation.requestOperation(this.context, uafServerRegMessage, channelBindingJson, accessType, "UAF_OPERATION", appID);
		int errorCode = result.getInt("ErrorCode");
		if (errorCode == 0)
		{
			this.result = new FidoResult(0, ResourceStrings.getResourceString(this.context,"SUCCESS"));
		}
		else
		{
			this.result = new FidoResult(errorCode, result.getString("ErrorMessage"));
		}
		
		return this.result;
	}

	private boolean hasSignFiles(String rootPath)
	{
		boolean ret = false;
		// One trailing slash is removed, so "/data/cert/" and "/data/cert" both give
		// "/data/cert/signCert.der".
		if ( rootPath.endsWith("/") )
		{
			rootPath = rootPath.substring(0, rootPath.length()-1);
		}
		try
		{
			String certFilePath = rootPath + "/signCert.der";
			String keyFilePath = rootPath + "/signPri.key";
			
			boolean b_Cert = fileExists(certFilePath);
			boolean b_Key = fileExists(keyFilePath);

			// Both files must exist; one missing file gives false and the caller reports
			// ERROR_INVALID_CERT_PATH.
			if ( b_Cert && b_Key )
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	private static boolean fileExists(String filePath)
	{
		boolean ret = false;

		try
		{
			File file = new File(filePath);
			// isFile is false for a directory or a missing path, so only a regular file counts.
			if ( file.isFile() )
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Builds {"rpContext":"{\"k\":\"v\",...}"}, with the inner JSON escaped inside a string;
	 * params {userName=a} give {"rpContext":"{\"userName\":\"a\"}"}.
	 */
	private String buildRpContext() throws Exception
	{
		int length = params.size();
		// Hashtable gives keys in no fixed order, so the pair order in the context can vary; a key
		// or value that is not a String throws ClassCastException.
		Enumeration<Object> e = params.keys();

		String[] key = new String[length];

		int index = 0;
		while (e.hasMoreElements())
		{
			key[index] = (String) e.nextElement();
			index++;
		}

		String[] values = new String[length];
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < length; i++)
		{
			values[i] = (String) params.get(key[i]);
			sb.append("\\\"" + key[i] + "\\\":\\\"" + FidoAuthHandler.escapeNested(values[i]) + "\\\"" + ",");
		}
		// Drops the trailing comma; with empty params the buffer is empty, delete throws, and
		// makeUafRequest returns null.
		sb.delete(sb.length() - 1, sb.length());
		sb.insert(0, "{\"rpContext\":\"" + "{");
		sb.insert(sb.length(), "}\"}");

		return sb.toString();
	}

	private ResponseCallback	httpCallback	= new ResponseCallback()
												{
													
													@Override
													public final void onResponseWithCertificate(String responseData, X509Certificate serverX509Certificate, Hashtable<String, String> cookies)
													{
														ProgressDialogHelper.hide();
														TimeUtil.timeEnd("networkCallback(UAF_Operation)");

														TimeUtil.timeStart(" parseUAF and reqOperation");																												
														// Access type 162 starts the client's registration;
														// on success nothing is posted here, and stage 4
														// continues once an intent is supplied.
														FidoResult fidoResult = requestRegistration(serverX509Certificate, responseData, 162);
														result = fidoResult;
														
														if (result.getErrorCode() != 0)
														{																													
															sendEmptyMessage(6);
														}
													}
													
													// 최종 등록결과
													@Override
													public final void onResponse(String responseData)
													{
														TimeUtil.timeEnd("networkCallback");
														TimeUtil.timeStart("parseUAFResponse ");
														FidoLogger.log(logTag, "parseUAFResponse  mUAFOper.resCompletion >> resData : "+ RegistrationHandler.this.responseData);
														Bundle resultData = null;
														// Combines the final server answer with the response
														// message sent in stage 5 to get the registration
														// outcome.
														resultData = uafOperation.completeResponse(context, responseData, RegistrationHandler.this.responseData);
														int errorCode = resultData.getInt("ErrorCode");
														result = new FidoResult(errorCode, resultData.getString("ErrorMessage"));
														// A completed round trip resets the shared error
														// counter that onError uses.
														FidoSdkStarter.requestCounter = 0;
														if (result.getErrorCode() == 0)
														{
															registered = true;
														}
														else
														{
															registered = false;
															if( operationType == MAGIC_FIDO_TYPE.KFIDO)
															{
																// A failed KFIDO registration goes to stage 7, which
																// shows the error in the ASM processor instead of
																// reporting at once.
																sendEmptyMessage(7);
																return;
															}
														}
														sendEmptyMessage(6);
													}

													@Override
													public final void onError(String errorMsg)
													{
														ProgressDialogHelper.hide();
														// The counter is static in FidoSdkStarter and is
														// reset only by onResponse or here: errors one to
														// four report ERROR_NETWORK_STATE, the fifth reports
														// ERROR_FORBIDDEN_FIDO.
														FidoSdkStarter.requestCounter++;
														
														if ( FidoSdkStarter.requestCounter == 5)
														{
															FidoSdkStarter.requestCounter = 0;
															result = new FidoResult(FidoResult.ERROR_FORBIDDEN_FIDO, ResourceStrings.getResourceString(context,"FORBIDDEN_FIDO"));
														}
														else
														{
															result = new FidoResult(FidoResult.ERROR_NETWORK_STATE, errorMsg);
														}

														if (result.getErrorCode() != 0)
														{
															if( operationType == MAGIC_FIDO_TYPE.KFIDO)
																sendEmptyMessage(7);
															else
																sendEmptyMessage(6);
														}
													}
												};
												
	/**
	 * Must be called before the server response reaches requestRegistration, or the extension is
	 * left out of the app ID.
	 */
	public final void setReqAuthExt(byte[] reqAuthExt)
	{ 
		this.reqAuthExt = reqAuthExt;
		
	}
	
	/**
	 * Same timing rule as setReqAuthExt: the list is read only when requestRegistration builds
	 * KExclusiveData.
	 */
	public final void setTobeSignData(ArrayList<byte[]> tobeSignData)
	{ 
		this.tobeSignData = tobeSignData;
		
	}

}
