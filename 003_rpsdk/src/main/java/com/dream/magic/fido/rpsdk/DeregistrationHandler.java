/*
 * Runs a FIDO deregistration as a chain of handler messages 1 to 5. Each stage either posts the
 * next number or waits for an outside result delivered through setDataIntent. Stage 1 checks the
 * parameters and the UAF client, stage 2 picks the authenticator AAID from the parameters, a local
 * type or a user choice, and stage 3 posts the rpContext request to the server. The HTTP callback
 * then binds the server's TLS certificate into a UAF operation, and stage 4 parses the returned
 * intent. Error paths store a FidoResult in result and post message 5, which reports it together
 * with success through Deregistration.mTransCallback; the stages share the params table, userName,
 * dataIntent and result fields.
 */
package com.dream.magic.fido.rpsdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.utility.RawKeyHandle;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.rpsdk.client.Deregistration;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.FidoSdkStarter;
import com.dream.magic.fido.rpsdk.client.LOCAL_AUTH_TYPE;
import com.dream.magic.fido.rpsdk.client.ResourceStrings;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.ProgressDialogHelper;
import com.dream.magic.fido.uaf.application.GetUAFRequest;
import com.dream.magic.fido.uaf.application.ServerResponse;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.ChannelBinding;
import com.dream.magic.fido.uaf.protocol.kfido.KFIDOType;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.cert.X509Certificate;

/**
 * The Class DeregistrationHandler.
 */
public class DeregistrationHandler extends Handler{
	
	/** The tag. */
	private final String tag = DeregistrationHandler.class.getSimpleName();
	
	private final String operation = "Dereg";
	
    /** The context. */
    private android.content.Context context = null;
    
    /** The transaction type. */
    private int transactionType = MAGIC_FIDO_TYPE.FIDO;
    
    /** The parameter table. */
    private Hashtable<Object, Object> params = null;
    
    /** The server url. */
    private String serverUrl = null;
    
    /** The uaf helper. */
    private UafOperationHandler uafHelper = null;
    
    /** The user name. */
    private String userName = null;
    
    /** The data intent. */
    private android.content.Intent dataIntent = null;
    
    /** The transaction status. */
    private boolean success = false;
    
    /** The error Message. */
    private FidoResult result = null;

 // callback classes and interfaces
    /** The finish callback. */
    private UAFClient.UAFClientFinishCallback finishCallback = null;
    
    /** The asm callback. */
    private AsmListActivity.AsmListActivityCallback asmCallback = null;
    
    /**
     * Instantiates a new deregistration handler.
     *
     * @param context the context
     * @param transType the trans type
     * @param table the table
     * @param url the url
     * @param finishCallback the finish callback
     * @param asmCallback the asm callback
     */
    public DeregistrationHandler( android.content.Context context, int transType, Hashtable<Object, Object> table, String url, UAFClient.UAFClientFinishCallback finishCallback, AsmListActivity.AsmListActivityCallback asmCallback )
	{
    	this.context = context;
    	this.transactionType = transType;
    	this.serverUrl = url;
    	this.params = table;
    	this.finishCallback = finishCallback;
    	this.asmCallback = asmCallback;

		// The helper shares finishCallback and transType with this handler, and requestDiscover,
		// handleResponse and requestOperation all go through it, so it has to exist before message
		// 1 is handled.
		uafHelper = new UafOperationHandler( this.context, transType,  this.finishCallback );

		// Called on the HttpHelper class rather than an instance, with the connect and read
		// timeouts from KFIDOType, before any request of this handler is sent.
		com.dream.magic.fido.rpsdk.https.HttpHelper.setTimeouts(KFIDOType.mConnectTimeOut, KFIDOType.mReadTimeOut);
	}
    

	/**
	 * Sets the data intent.
	 *
	 * @param data the data to set
	 */
	public final void setDataIntent(android.content.Intent data) {
		// Stages 2 and 4 read this intent, and handleMessage does not wait for it, so it has to be
		// set before message 2 or 4 is posted for a result that came from outside.
		this.dataIntent = data;
	}

	/** The ui enabled. */
	private boolean uiEnabled = true;
	
	/**
	 * Disable ui.
	 */
	public final void disableUi() {
		// Affects only progress dialogs shown after the call, since each stage passes uiEnabled to
		// ProgressDialogHelper.show when it runs.
		uiEnabled = false;
	}

	/**
	 * Gets the authenticator info list registered for the user.
	 *
	 * @param userName the user name
	 * @return the authenticator info JSON list, or null if there are no key handles
	 */
	private ArrayList<String> getAuthenticatorList(String userName) {
		ArrayList<String> aaidList = null;
		
		ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);
		AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
		
		// Each row holds a Base64URL key handle at index 0 and its AAID at index 1; a null table
		// returns null, while rows that all fail to match give an empty list.
		String[][] userKeyHandleList = asmDBHelper.getAllKeyHandleAndAAID();
		
		if(userKeyHandleList == null) {
			return null;
		}
		
		aaidList = new ArrayList<String>();
		for (int i = 0; i < userKeyHandleList.length; i++) {
			String keyHandle = userKeyHandleList[i][0];
			String aaid = userKeyHandleList[i][1];
			
			byte[] binaryKeyHandle = Base64URLHelper.decode(keyHandle);
			Authenticator item = authDBHelper.getAuthenticator(aaid.getBytes());
			byte[] wrappingKey = item.getWrapKey();
			
			ASMAuthenticator authenticator = null;
			// Any failure from here on, such as a key handle that does not restore, drops only
			// that row and the loop goes on to the next one.
			try{
				// With hardware key store support the stored wrap key is itself encrypted, and it
				// is first decrypted with the AAID's hardware key pair before it can open the key
				// handle.
				if(AndroidKeyStore.isHWSupported()){
					KeyStore.PrivateKeyEntry keyCertficate = AndroidKeyStore.getHWAuthKeyPair(aaid);
					wrappingKey = AndroidKeyStore.decryptEncryptedKeyData(keyCertficate, wrappingKey);
				}
				RawKeyHandle rawKeyHandle = RawKeyHandle.restoreRawKeyHandle(context, wrappingKey, binaryKeyHandle);
				String userRPName = new String(rawKeyHandle.getUserName());
				// The user name inside the restored key handle is compared case-insensitively; a
				// null userName throws inside the try, so every row is skipped and the list comes
				// back empty.
				if( userName.equalsIgnoreCase(userRPName) ){
					// Add AAID
					AuthenticatorInfo info = new AuthenticatorInfo();
					authenticator = asmDBHelper.getASMAuthenticator(aaid);
					info.setAAID(authenticator.getAAID());
					info.setAssertionScheme(authenticator.getAssertionscheme());
					info.setUserVerification(authenticator.getUserVerification());
					info.setIcon(authenticator.getIcon());
					String strJson = info.toJSON();
					// Several key handles can share one AAID, and comparing the JSON text keeps
					// one entry per authenticator.
					if(!aaidList.contains(strJson)){
						aaidList.add(strJson);
					}
				}
			}catch( Exception e ){
			}
		}
		
		return aaidList;
	}
    
    @Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// The message number selects the stage and any other what value is ignored; message 1
		// starts a transaction.
		switch(msg.what){
			case 1:	Stage01_ReadyDeregProcess();	break;
			case 2:	Stage02_DiscoverResult();		break;
			case 3:	Stage03_DeregRequest();			break;
			case 4:	Stage04_MakeUAFResponse();		break;
			case 5:	Stage05_ReturnResult(); 		break;
		}
	}
    
    
    /**
     * 'UAF Module 용 Op' 요청을 위한 Parameter 검증
     */
    private void Stage01_ReadyDeregProcess(){
    	
    	ProgressDialogHelper.show(context,uiEnabled);
    	
    	if(this.params!=null){
			if(this.params.containsKey("userName")){
				try{
					// A non-String userName value fails the cast and ends the transaction as an
					// invalid parameter, while a missing key leaves userName as it was.
					userName = (String) params.get("userName");
				}catch(Exception e){
					result = new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
					sendEmptyMessage(5);
					return;
				}
			}
    	}
    	
    	boolean isFidoService = false;
    	try{
    		UafClientLauncher launcher = new UafClientLauncher( this.context, this.transactionType );
    		// A launcher failure counts the same as no UAF client being found.
    		isFidoService = launcher.findUafClient();
    	}catch( Exception ex ){
    		isFidoService = false;
    	}

    	// Only the last three decimal digits of the type are checked. For example, a type of 2000
    	// gives 0 and is stopped when no client is found, while 2001 gives 1 and continues without
    	// one.
    	int operationType = this.transactionType % 1000;
    	if( isFidoService==false && operationType==0 ){
    		result = new FidoResult( FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO"));
    		sendEmptyMessage(5);
    		return;
    	}
    	
    	// For the first three cases the check simply succeeds; only the KFIDO case may ask the UAF
    	// client for a discover.
    	switch (this.transactionType) {
			case MAGIC_FIDO_TYPE.MANUFACTURE          : result = new FidoResult( 0, ResourceStrings.getResourceString(context, "SUCCESS"));	break;
			case MAGIC_FIDO_TYPE.SAMSUNG          : result = new FidoResult( 0, ResourceStrings.getResourceString(context, "SUCCESS"));	break;
			case MAGIC_FIDO_TYPE.FIDO          : 
				ProgressDialogHelper.hide(); 
				result = new FidoResult( 0, ResourceStrings.getResourceString(context, "SUCCESS"));	break;
			case MAGIC_FIDO_TYPE.KFIDO          :
				// UAF Client에 요청을 날려야함...
				ProgressDialogHelper.hide(); 
				if(this.params.containsKey("userName")){
					result = new FidoResult( 0, ResourceStrings.getResourceString(context, "SUCCESS"));	
					userNameProvided = true;
				}else{
					UafOperationHandler uafHelper = this.uafHelper;
					// Uses request code 193 with the KFIDO discover type. The answer comes back as
					// an intent that stage 2 parses, and that answer also supplies the userName
					// when none was given.
					Bundle resultBundle = uafHelper.requestDiscover(context,	"DISCOVER", 193, KFIDOType.Dis_KFidoType );
					int errCode   = resultBundle.getInt( "ErrorCode" );
					if(errCode == 0){
						result =  new FidoResult( errCode, ResourceStrings.getResourceString(context, "SUCCESS") );
					}else{
						String msg = resultBundle.getString( "ErrorMessage" );
						result =  new FidoResult( errCode, msg );
					}
				}
				break;
			default:
				break;
    	}
    	
    	if(result.getErrorCode() != 0){
    		sendEmptyMessage(5);
    		
    	}else{
    		// Without a given user name the flow continues once the UAF Client result arrives.
    		if(this.transactionType != MAGIC_FIDO_TYPE.KFIDO || (this.transactionType == MAGIC_FIDO_TYPE.KFIDO && this.userNameProvided != false )){
    			// The empty intent only lets stage 2 pass its null check, because stage 2 parses
    			// dataIntent only in the KFIDO case without a user name.
    			Intent dataIntent = new Intent();
    			this.dataIntent = dataIntent;
    			sendEmptyMessage(2);
    		}
    	}
    }
    
    /** Whether the user name was passed in the parameters. */
    private boolean userNameProvided = false;
    
    /**
     * UAF DISCOVER & REPLIYING Result 처리 
     */
    private void Stage02_DiscoverResult(){
    	
    	ProgressDialogHelper.show(context,uiEnabled);
    	
    	if(dataIntent==null){
    		result = new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
    		sendEmptyMessage(5);
    		return;
    	}
    	
    	// parseResult also copies the user name from the discover answer into userName, which the
    	// authenticator list and the KFIDO request then use.
    	if(this.transactionType == MAGIC_FIDO_TYPE.KFIDO && this.userNameProvided != true){
    		result = parseResult( dataIntent );
    		// Cleared so that, when the chooser screen is shown, stage 3 sees null unless
    		// setDataIntent supplies the screen's result.
    		dataIntent = null;
			if ((this.transactionType == MAGIC_FIDO_TYPE.FIDO && result.getErrorCode() == FidoResult.ERROR_NOT_REGISTER_SIGNCERT	) ||   (result.getErrorCode() == 0)) {
				// Success
			} else {
				FidoLogger.log(tag, "Error>> Check LastError() API" );
				sendEmptyMessage(5);
				return;
			}
    	}
    	
    	// deregall skips choosing an authenticator. The key is removed so it does not go into the
    	// rpContext, and this branch sets no aaid.
    	if( this.params.containsKey("deregall") ){
    		this.params.remove("deregall");
    	}else if( this.params.containsKey("localType") ) {
    		// The value must be a numeric String, and a non-numeric one throws
    		// NumberFormatException out of handleMessage. A type matching none of the three leaves
    		// aaid unset, and localType is removed either way.
    		int localType = Integer.parseInt((String)this.params.get("localType"));
    		if( localType == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType() ){
    			this.params.put("aaid", "0020#A101");
    		}else if( localType == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType() ){
    			this.params.put("aaid", "0020#A201");
    		}else if( localType == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType() ){
    			this.params.put("aaid", "0020#A701");
    		}
    		this.params.remove("localType");
    	}else {
    		// Without either key, the user's registered authenticators decide: more than one opens
    		// a chooser, while zero or one goes straight on without setting aaid.
    		ArrayList<String> aaidList = getAuthenticatorList(userName);
    		// 새로운 UI Activity 처리
    		if(aaidList != null && aaidList.size()>1){
    			Intent intent = new Intent( context, AsmListActivity.class );
    			intent.putExtra("uiUAFType", "Dereg");
    			intent.putStringArrayListExtra( "authInfoArray", aaidList );
    			
    			// The callback is registered under 195 before the activity starts. This handler
    			// then waits, and stage 3 reads the choice from the DEG_SELECT extra.
    			AsmListActivity.setAsmListActivityCallback(195, asmCallback);
    			((android.app.Activity) context).startActivity( intent );
    			((android.app.Activity) context).overridePendingTransition(0,0);
    			return;
    		}
    	}
    	
    	// An intent without extras makes getExtras return null in stage 3, so the selection read
    	// throws inside its try and aaid keeps whatever the earlier steps put there.
    	Intent dataIntent = new Intent();
		this.dataIntent = dataIntent;
		sendEmptyMessage(3);
    	
    }
    
    /** UI호출(Dialog|Activity) 결과 Message 처리. */
    private void Stage03_DeregRequest(){
    	
    	if(dataIntent==null){
    		result = new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
    		sendEmptyMessage(5);
    		return;
    	}
    	
    	try{
			android.os.Bundle extras = dataIntent.getExtras();
			// Code 3 is reported as a plain user cancel here, without the forced-cancel check that
			// RpException.toRpErrorCode makes for the same code; other nonzero codes go through
			// that mapping.
			short err_code = dataIntent.getShortExtra( "errorCode", (short)0 );
			if( err_code == 3 ){
				result = new FidoResult( FidoResult.RESULT_USER_CANCEL, ResourceStrings.getResourceString(context, "USER_CANCEL"));
				sendEmptyMessage(5);
				return;
			}
			if( err_code != 0 ){
				result = new FidoResult( RpException.toRpErrorCode(err_code), RpException.getErrorMessage(context, err_code));
				sendEmptyMessage(5);
				return;
			}
			
			// 새로운 UI Activity 선택 결과
			ArrayList<String> selectValue = extras.getStringArrayList("DEG_SELECT");
			// Only the first choice is used; an empty list throws, the exception is swallowed, and
			// aaid stays unchanged.
			String aaid = selectValue.get(0);
    		this.params.put( "aaid", aaid );
    	} catch ( Exception e ) {
    		
    	}
    	
    	// A null result means building the JSON threw, for example when the KFIDO path has a null
    	// userName, since Hashtable rejects null values.
    	String uafdata = buildUafRequest();
		if( uafdata == null ) {
			result = new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
			sendEmptyMessage(5);
			return;
		}
		
		// Request type 1; the server answer arrives in httpCallback, not in this handler's
		// messages.
		com.dream.magic.fido.rpsdk.https.HttpHelper.sendRequest(serverUrl, 1, uafdata, httpCallback);
    }
    
    /**
     * UAF RESPONSE Message( onActivityResult Message ) 처리. 
     */
    private void Stage04_MakeUAFResponse(){
    	ProgressDialogHelper.show(context,uiEnabled);
    	
    	if(dataIntent==null){
    		result = new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
    		sendEmptyMessage(5);
    		return;
    	}
    	
    	if(this.dataIntent == null){
    		FidoLogger.log(tag, "9999 (ERROR_UNKNOWN) DeregiHandler Stage04_MakeUAFResponse actIntentData is null ");
    		result =  new FidoResult(FidoResult.ERROR_UNKNOWN, "onActivity Result Data is NULL");
    		sendEmptyMessage(5);
    		return;
    	}
    	
    	// The parsed intent carries the final outcome of the UAF operation, and only code 0 marks
    	// the transaction a success.
    	result = parseResult(dataIntent);
    	if(  result.getErrorCode() == 0 ){
    		success = true;
    	}
    	
    	sendEmptyMessage(5);
    }
    
    /** 
     * 사용자가 취소한경우나 프로세스가 순서대로 정상 동작된 경우의 Message 처리. 
     */
    private void Stage05_ReturnResult(){
	    CheckAuthTime.setFidoEndTime("해지 결과 : "+ result.getDescription() + " ( " + result.getErrorCode() + " ) ");

	    ProgressDialogHelper.hide();
	    
	    // success is set only in stage 4, so any earlier exit reports false together with the
	    // stored result.
	    Deregistration.mTransCallback.onComplete( success, result );
    }
    
    /**
     * Only the certificate response and onError move the flow on; onResponse does nothing.
     */
    private com.dream.magic.fido.rpsdk.https.ResponseCallback httpCallback = new com.dream.magic.fido.rpsdk.https.ResponseCallback() {
		@Override
		public void onResponseWithCertificate(String url, X509Certificate cert, Hashtable<String, String> table) {
			
			ProgressDialogHelper.hide();
			
			if(table != null){
				// Extra tokens from the server are parsed and passed on before channel binding,
				// and a parse failure passes null to onTokens.
				String tmpAdditionalTokens = table.get("additionalTokens");
				if( tmpAdditionalTokens!=null){
					Token[] additionalTokens = null;
					try{
						ServerResponse serverResponse =  ServerResponse.fromJSON(tmpAdditionalTokens);
						additionalTokens = serverResponse.getAdditionalTokens();
					}catch( Exception ex ){
						additionalTokens = null;
					}
					Deregistration.mTransCallback.onTokens(additionalTokens);
				}
			}
			// The server connection's certificate is bound into a UAF operation with request code
			// 194, and the callback's first argument is handed on as the message. On success
			// nothing is posted here, and the flow waits for the operation's returned intent to
			// reach stage 4.
			result = processChannelBinding( cert, url, 194 );
			
			// A certificate response resets the shared failure counter, so onError counts only
			// failures without a response in between.
			FidoSdkStarter.requestCounter = 0;
				
			if( result.getErrorCode() != 0 ){
				sendEmptyMessage(5);
				return;
			}
			
		}
		
		@Override
		public void onError(final String message) {
			// ERROR 인 경우 횟수를 카운터 해야한다.
			ProgressDialogHelper.hide();

			FidoSdkStarter.requestCounter++;
			
			// On the fifth failure in a row the counter restarts and the error becomes
			// FORBIDDEN_FIDO; failures one to four report ERROR_NETWORK_STATE with the given
			// message.
			if(FidoSdkStarter.requestCounter == 5 ){
				FidoSdkStarter.requestCounter = 0;

				result = new FidoResult( FidoResult.ERROR_FORBIDDEN_FIDO , ResourceStrings.getResourceString(context, "FORBIDDEN_FIDO"));
			}else{
				result = new FidoResult( FidoResult.ERROR_NETWORK_STATE, message);
			}
			
			if( result.getErrorCode() != 0 ){
				sendEmptyMessage(5);
				return;
			}
			
		}
		@Override
		public void onResponse(String text) {
		}

	};
    
    /**
     * Error controller(check error code and error description).
     *
     * @param res the res
     * @return the fido result
     */
    private FidoResult parseResult( Intent res ) {
		// Besides mapping the bundle, a success copies userNameKey into userName, which is how
		// stage 2 learns the user for KFIDO.
		Bundle resultBundle =  uafHelper.handleResponse( context, res );
		FidoResult fidoResult = null;
		int errCode   = resultBundle.getInt( "ErrorCode" );
		if(errCode != 0){
			fidoResult =  new FidoResult( errCode, resultBundle.getString( "ErrorMessage" ) );
		}else{
			fidoResult =  new FidoResult( errCode, "SUCCESS"  );
			userName = resultBundle.getString("userNameKey");
		}
		return fidoResult;
	}
    
    /** Builds the 'UAF request' message. */
	private String buildUafRequest() {
		String uafConfig = null;

		try {
			GetUAFRequest uafRequest = new GetUAFRequest();
			
			// For KFIDO the user name from stage 1 or 2 is written into params so that it goes
			// into the rpContext.
			if( this.transactionType == MAGIC_FIDO_TYPE.KFIDO ){
				this.params.put( "userName", userName );
			}
			
			// The request carries op Dereg and the rpContext JSON as its context; any exception
			// gives null, which stage 3 turns into an invalid parameter.
			String jsonParams = buildRpContext( this.params );
			
			uafRequest.setOp("Dereg");
			uafRequest.setContext(jsonParams);
			uafConfig = uafRequest.toJSON();
		} catch (Exception ex) {
			FidoLogger.log(tag, " makeUAFRequest error : " + ex.getMessage());
		}

		return uafConfig;
	}

    /**
     * Processes the channel binding procedure.
     *
     * @param certificate the certificate
     * @param stepupMessage the stepup message
     * @param requestCode the request code
     * @return the fido result
     */
    private FidoResult processChannelBinding( X509Certificate certificate, String stepupMessage, int requestCode ) {

		// Without a server certificate no binding can be built, so the operation is not started.
		if( certificate == null ){
			return new FidoResult( FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "CHANNEL_BINDING" ) );
		}
		
		byte[] serverCert = null;
		ChannelBinding channel = new ChannelBinding();
		String channelBindings = null;
		try {
			// starts channel binding process.
			serverCert = certificate.getEncoded();
			channel.setTLSServerCertificate(serverCert);
			
			channelBindings = channel.toJSON();
		} catch (Exception e) {
			e.printStackTrace();
			
			return new FidoResult( FidoResult.ERROR_SET_CHANNEL_BINDING, ResourceStrings.getResourceString(context, "CHANNEL_BINDING") + "(" + e.getMessage() + ")");
		}
			
		// The returned bundle's ErrorCode and ErrorMessage are mapped to a FidoResult the same way
		// as the discover bundle in stage 1.
		Bundle result =  uafHelper.requestOperation( context, stepupMessage, channelBindings, requestCode, "UAF_OPERATION", null);
		
		int errorCode   = result.getInt( "ErrorCode" );
		FidoResult fResult = null;
		if(errorCode == 0){
			fResult =  new FidoResult( errorCode, ResourceStrings.getResourceString(context, "SUCCESS") );
		}else{
			String resultMessage = result.getString("ErrorMessage");
			fResult =  new FidoResult( errorCode, resultMessage );
		}

		return fResult;
	}
    
    
    /**
     * Builds the rp context.
     *
     * @param params the params
     * @return the string
     * @throws Exception the exception
     */
    private static String buildRpContext(Hashtable<Object, Object> params)throws Exception {
    	// Every key and value must be a String. Key order follows Hashtable enumeration, which is
    	// not fixed. Quotes are escaped because the inner object is itself a JSON string value,
    	// and quotes and backslashes in values are escaped for both levels. For example, {aaid=X} gives
    	// {"rpContext":"{\"aaid\":\"X\"}"}. An empty table makes the comma removal throw
    	// StringIndexOutOfBoundsException.
    	int size = params.size();
		// Keys are copied out first so that each one can be looked up; a non-String key fails the
		// cast with ClassCastException.
		Enumeration<Object> e = params.keys();

		String[] keyArray = new String[size];
		int count = 0;
		while (e.hasMoreElements()) {
			keyArray[count] = (String) e.nextElement();
			count++;
		}

		String[] valueArray = new String[size];
		StringBuffer contextBuilder = new StringBuffer();

		for (int i = 0; i < valueArray.length; i++) {
			valueArray[i] = (String) params.get(keyArray[i]);
			String contextItem = "\\\"" + keyArray[i] + "\\\":" + "\\\""+ FidoAuthHandler.escapeNested(valueArray[i]) + "\\\",";
			contextBuilder.append(contextItem);
		}

		// delete last ch(,)
		contextBuilder.delete(contextBuilder.length() - 1,	contextBuilder.length());
		// The escaped pairs end up inside a JSON string, wrapped as the value of rpContext.
		contextBuilder.insert(0, "{\"rpContext\":\"{");
		contextBuilder.insert(contextBuilder.length(), "}\"}");

		return contextBuilder.toString();
	}
    
}
