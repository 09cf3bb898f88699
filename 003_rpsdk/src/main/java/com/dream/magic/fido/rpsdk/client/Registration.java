package com.dream.magic.fido.rpsdk.client;

import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.common.FidoLibrary;
import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.util.FidoCallback;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.dream.magic.fido.uaf.util.ForcedFlag;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class will generate a Registration Request.
 */
public class Registration {

    private Context context				= null;
    private FIDOCallbackResult callback = null;

    private int fidoType				= MAGIC_FIDO_TYPE.FIDO;

    /**
     * Static so the started flow can report back. Each runRegistration replaces it, so only the
     * latest Registration receives results.
     */
    public static FidoCallback mTransCallback	= null;
    private MagicFIDOUtil fidoUtil			= null;


    private Token[] tokens				= null;


    private String postData 			= null;
    private String reqUrl				= null;
    private String resUrl				= null;
    /**
     * Both timeouts are in milliseconds and are passed unchanged as intent extras.
     */
    private int connectTimeout			= 30000;
    private int readTimeout				= 30000;

    private boolean useDialog			= false;


    private KCertificateInfo[] kCertInfos = null;


    /**
     * The setters set each retry count and its maximum together, and both travel in the serialized
     * localRetry table.
     */
    private int retryLocal				= 0;
    private int maxTryLocal				= 5;
    private int retryCert				= 0;
    private int maxTryCert				= 5;


    private ArrayList<byte[]> signedData = null;
    private byte[] random				= null;


    private AuthInstallPolicy installPolicy		= null;

    /**
     * Shared by all instances. It is set just before the flow starts and cleared only in
     * onComplete, so a second start during a running registration does not launch another flow.
     */
    private static boolean registrationInProgress = false;

    private boolean hideBackGround		= false;

    private String userId				= null;

    /**
     * 0 means never set, 1 means full screen and 2 means restore. It is sent as
     * ReqAuth_LocalFullScreen.
     */
    private int localFullScreen			= 0;

    private ResourceStrings blackDeviceList		= null;


    /**
     * This function instantiates the FIDO Registration.
     * This constructor will provide a default behavior for the Registration (KUAF type)
     * @param context Refers to the application context.
     * @param callback Defines a function with result fields which have to be supported by the application to handle.
     * @param reqUrl Specifies the Registration Request URL.
     * @param resUrl Specifies the Registration Response URL.
     */
    public Registration(Context context, FIDOCallbackResult callback, String reqUrl, String resUrl) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(), "[Registration] ===== Registration 생성 ==== ");
        this.context = context;
        this.callback = callback;
        this.fidoType = MAGIC_FIDO_TYPE.FIDO;
        this.reqUrl = reqUrl;
        this.resUrl = resUrl;
        this.installPolicy = AuthInstallPolicy.getInstance(this.context);
        this.fidoUtil = new MagicFIDOUtil(this.context);
    }

    /**
     * This function allows the application to set the connection timeout.
     * @param connectTimeout. Specifies the connection timeout in millisecond (Default : 30000ms)
     * @param readTimeout. Specifies the read timeout in millisecond (Default : 30000ms)
     */
    public void setNetworkTimeout(int connectTimeout, int readTimeout){
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * This function will disables the Wait Dialog for the FIDO Registration.
     */
    public void disUseWaitDialog(){
        this.useDialog = true;
    }

    /**
     * This function provides the access token from the FIDO Registration Response.
     * @return Access Token
     */
    public String getToken() {
        if (tokens == null) {
            return null;
        } else {
            // Only the first token's value is returned.
            return tokens[0].getValue();
        }

    }

    /**
     * This function provides the UserID from the FIDO Registration Response.
     * @return UserID
     */
    public String getUserID(){
        return userId;
    }

    /**
     * This function allows an application to set the full screen state for the FIDO local authentication screen.
     * @param enable
     * 	- True. full screen state for the FIDO local authentication screen
     *  - False. Restore full screen state for the FIDO local authentication screen
     */
    public void setLocalAuthFullScreen(boolean enable){
        if(enable){
            localFullScreen = 1;
        } else{
            localFullScreen = 2;
        }
    }

    /**
     * Replaces any earlier list with a new ResourceStrings holding deviList.
     */
    public void setFIDOBlackDeviceList(ArrayList<String> deviList){
        blackDeviceList = new ResourceStrings();
        blackDeviceList.setBlackDeviceList(deviList);
    }

    public void setInstallAuthenticatorByPolicy(int... policies){
        this.installPolicy.installPolicies(policies);
    }

    /**
     * This function will initiate the FIDO Registration.
     * @param kFidoResp KFIDO Response, Certs for Data Signing
     * @param contextKey Session Context
     * @param toBeSignedData ToBeSignedData
     */
    private void runRegistration(KCertificate kFidoResp, final Hashtable<Object, Object> contextKey, ArrayList<byte[]> toBeSignedData) {

        // Clears any certificate selection left in the shared FidoLibrary so it does not carry
        // over into this run.
        FidoLibrary.getInstance().setSelectedCert(null);


        // These early checks report through callback with op code 177 and return before
        // mTransCallback is replaced or the flow is started.
        if(contextKey == null){
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_REGIST, false, new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, "RPContext Table is NULL"));
            return ;
        }

        // 0 means no usable local type. This call also refreshes MagicFIDOUtil's cached states.
        if(fidoUtil.getAvailableTypes()==0) {
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_REGIST, false, new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO")));
            return ;
        }
        // A running registration keeps its callback; nothing is started here.
        if(registrationInProgress) {
            ForcedFlag.endFrocedCancel();
            return ;
        }
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(), "[Registration] ===== mTransCallback 생성 ==== ");

        // Must be assigned before the flow starts, because results come back through it. The data
        // callbacks only store fields, which getToken, getUserID, getSignedData and getRandom
        // return.
        mTransCallback = new FidoCallback() {

            @Override
            public final void onMessage(String message) {
                com.dream.magic.fido.rpsdk.util.FidoLogger.log(this.getClass().getSimpleName()," onSetPostData : " + message);
                postData = message;

            }

            @Override
            public final void onTokens(Token[] message) {

                tokens = message;
                userId = CommonFunc.getUserIdFromToken(tokens);

            }

            @Override
            public final void onByteList(ArrayList<byte[]> uafData) {
                signedData = uafData;

            }

            @Override
            public final void onCertificates(KCertificateInfo[] certInfos) {
                kCertInfos = certInfos;
            }

            @Override
            public final void onBytes(byte[] data) {
                random = data;
            }


            @Override
            public final void onComplete(boolean isSuccess, FidoResult resp) {
                // Logging is wrapped so that a failure there cannot skip clearing the in-progress
                // flag or delivering the result.
                try {
                    com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(), "[Registration] onFidoResult Callback " + resp.getDescription()+" ( "+resp.getErrorCode()+" )");
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Clearing the flag here is what allows the next registration to start.
                registrationInProgress = false;
                ForcedFlag.endFrocedCancel();
                com.dream.magic.fido.rpsdk.util.FidoLogger.log("TIME", ">>>>>>>10REG END>>>>>>>>>>");
                callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_REGIST, isSuccess,resp);
            }
        };
        Intent intent = new Intent();
        intent.putExtra("fidoType", fidoType);				// kFIDO? kUAF?
        intent.putExtra("opCode", "Reg");				// opcode
        intent.putExtra("contextKey", contextKey);
        intent.putExtra("conTimeOut", connectTimeout);
        intent.putExtra("readTimeOut", readTimeout);
        intent.putExtra("reqURL",reqUrl);
        intent.putExtra("resURL",resUrl);
        if(useDialog){
            intent.putExtra("useDialog",useDialog);
        }

        // Retry and screen settings are packed into one Hashtable and sent as a serialized byte
        // array under "localRetry".
        Hashtable<String, Object> localRetryTable = new Hashtable<>();
        localRetryTable.put("ReqAuth_MAXTryLocal", maxTryLocal);
        localRetryTable.put("ReqAuth_RetryLocal", retryLocal);
        localRetryTable.put("ReqAuth_HideBackLocal", hideBackGround);

        localRetryTable.put("ReqAuth_MAXTryCertLocal", maxTryCert);
        localRetryTable.put("ReqAuth_RetryCertLocal", retryCert);

        localRetryTable.put("ReqAuth_LocalFullScreen", localFullScreen);
        byte[] localRetry = ConvertObject.objectToByteArray(localRetryTable);

        intent.putExtra("localRetry", localRetry);
        // kCert and tobeData are sent only for fidoType 1002. For other types kFidoResp and
        // toBeSignedData are ignored.
        if(fidoType == MAGIC_FIDO_TYPE.KFIDO){
            if(kFidoResp != null) {
                // A toJSON failure is reported as INVALID_PARAMETER, and the flow is not started.
                try {
                    intent.putExtra("kCert", kFidoResp.toJSON());
                } catch (Exception e) {
                    e.printStackTrace();
                    FidoResult fidoResult = new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, ResourceStrings.getResourceString(context, "INVALID_PARAMETER"));
                    callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_REGIST, false, fidoResult);
                    return;
                }
            }
            if(toBeSignedData != null) {
                intent.putExtra("tobeData", toBeSignedData);
            }
        }

        // If a registration is already in progress, nothing is started here.
        ForcedFlag.endFrocedCancel();
        if(!registrationInProgress) {
            registrationInProgress = true;
            FidoSdkStarter fidoStarter = new FidoSdkStarter(context);
            fidoStarter.startFidoSdk(intent);
        }

    }

    /**
     * This function will initiate the FIDO Registration.
     * @param contextKey Session Context
     */
    public void startRegistration(Hashtable<Object, Object> contextKey){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(), "[Registration] call startRegistration : " + contextKey);

        try {
            com.dream.magic.fido.rpsdk.util.FidoLogger.log("TIME", ">>>>>>>1REG>>>>>>>>>>");
            TimeUtil.timeStart("call startRegistration: "+ contextKey.toString());
            CheckAuthTime.setFidoStartTime(contextKey.toString());
            runRegistration(null, contextKey, null);
        } catch(Exception e){
            // Any exception from runRegistration is reported as 1001 with its message.
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_REGIST, false, new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, e.getMessage()));
        }
    }

    /**
     * This function instantiates the FIDO Registration.
     * This constructor will allow the user intialize the fidoType value.
     * @param context Refers to the application context.
     * @param fidoType Used to support KFIDO as well as UAF Transactions.
     * @param callback Defines a function with result fields which have to be supported by the application to handle.
     * @param reqUrl Specifies the Registration Request URL.
     * @param resUrl Specifies the Registration Response URL.
     */
    public Registration(Context context, int fidoType, FIDOCallbackResult callback, String reqUrl, String resUrl) {
        this.context = context;
        this.callback = callback;
        this.fidoType = fidoType;
        this.reqUrl = reqUrl;
        this.resUrl = resUrl;
        this.installPolicy = AuthInstallPolicy.getInstance(this.context);
        this.fidoUtil = new MagicFIDOUtil(this.context);
    }

    /**
     * This function will initiate the FIDO Registration.
     * @param kFidoResp _KFIDO_RESP_
     * @param contextKey Session Context
     */
    public void startRegistration(KCertificate kFidoResp, Hashtable<Object, Object> contextKey){
        startRegistration(kFidoResp, contextKey, null);
    }

    /**
     * This function will initiate the FIDO Registration.
     * @param kFidoResp _KFIDO_RESP_
     * @param contextKey Session Context
     * @param toBeSignedData Specifies the passing parameter for the application / TA specific.
     */
    public void startRegistration(KCertificate kFidoResp, Hashtable<Object, Object> contextKey, ArrayList<byte[]> toBeSignedData){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(), "[Registration] call startRegistration(KFIDO) ");
        runRegistration(kFidoResp, contextKey, toBeSignedData);
    }

    /**
     * This function will initiate the retries count for the FIDO Local Authentication.
     * @param retry Specifies the retry value (Default : 5)
     */
    public void setLocalRetryCount(int retry){

        // The maximum and the starting count take the same value.
        maxTryLocal = retry;
        retryLocal = retry;


    }

    /**
     * This function provides the SignedData from the FIDO Registration Response.
     * @return SignedData
     */
    public ArrayList<byte[]> getSignedData() {
        return signedData;
    }

    /**
     * This function will provide the Random (Challenge as Random) bytes from the FIDO Registration Response.
     * @return Random
     */
    public byte[] getRandom() {
        return random;
    }

    /**
     * This function allows the application to set the background state for the FIDO local authentication screen.
     * (The background image will be hidden.)
     * @param enable
     * 	- True. background state for the FIDO local authentication screen
     *  - False. Restore background state for the FIDO local authentication screen
     */
    public void setHideBackGround(boolean enable)
    {
        hideBackGround = enable;
    }

    /**
     * This function will initiate the retries count for the FIDO Local Authentication when the certification process is enabled.
     * @param retry Specifies the retry value (Default : 5)
     */
    public void setLocalCertRetryCount(int retry){
        maxTryCert = retry;
        retryCert = retry;
    }

}
