/*
 * Runs FIDO authentication and registered-user checks for a caller that supplies request and
 * response URLs. Setters store options in fields, and launchAuthentication or startCheckRegUserID
 * copies them into an Intent that FidoSdkStarter launches. Results come back through the static
 * mTransCallback. Its handlers store the session key, tokens, user ID, signed data, certificates
 * and random bytes for the getters, then pass the outcome to the caller's FIDOCallbackResult. The
 * static inProgress flag is shared by all instances and allows only one launch at a time. When
 * divideAuthStep is set, pendingAuth lets resumeAuthentication reopen the authentication screen
 * later.
 */
package com.dream.magic.fido.rpsdk.client;

import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.asm.api.ASMGetInfoHandler;
import com.dream.magic.fido.authenticator.common.FidoLibrary;
import com.dream.magic.fido.authenticator.local.kfido.KFIDOCertInfo;
import com.dream.magic.fido.client.process.UAFProcessor;
import com.dream.magic.fido.rpsdk.UafOperationHandler;
import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.util.FidoCallback;
import com.dream.magic.fido.rpsdk.util.FidoLogger;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.uaf.application.Token;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificateInfo;
import com.dream.magic.fido.uaf.util.ConvertObject;
import com.dream.magic.fido.uaf.util.ForcedFlag;
import com.dream.magic.lib_authwrapper.util.CheckAuthTime;
import com.dreamsecurity.etc.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class Authentication {

    private Context context = null;
    private FIDOCallbackResult callback = null;
    private int fidoType = MAGIC_FIDO_TYPE.FIDO;
    /**
     * Static and replaced on each launch by any instance, so results always go to the handlers
     * installed by the most recent launch.
     */
    public static FidoCallback mTransCallback = null;
    private MagicFIDOUtil fidoUtil = null;
    private Token[] tokens = null;
    private String sessionKey = null;
    private ArrayList<byte[]> signedData = null;
    private String requestUrl = null;
    private String responseUrl = null;
    /**
     * Both timeouts default to 30000 and are sent as the conTimeOut and readTimeOut extras.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    /**
     * False by default; disUseWaitDialog sets it to true, and only then is the "useDialog" extra
     * added to the launch intent.
     */
    private boolean useDialog = false;
    private KCertificateInfo[] certInfos = null;
    /**
     * Sent inside the serialized options table as ReqAuth_RetryLocal and ReqAuth_MAXTryLocal; the
     * certificate pair below goes the same way.
     */
    private int localRetry = 0;
    private int maxLocalTry = 5;

    private int localCertRetry = 0;
    private int maxCertTry = 5;

    private boolean registered = false;

    private boolean disableVerifyCert = true;

    private AuthInstallPolicy installPolicy = null;
    /**
     * Shared across every Authentication instance; it is set to true just before a launch and
     * cleared only in the onComplete handlers.
     */
    private static boolean inProgress = false;
    private boolean hideBackground = false;
    private String userId = null;
    private boolean checkBioState = false;
    private byte[] random = null;
    private FidoSdkStarter launcher = null;
    private boolean divideAuthStep = false;
    /**
     * Set to true when a launch happens with divideAuthStep on; cleared by onComplete for any
     * error code other than 10.
     */
    private boolean pendingAuth = false;

    private String logTag = this.getClass().getSimpleName();

    private ResourceStrings blackList = null;

    /**
     * 0 means never set; setLocalAuthFullScreen stores 1 for true and 2 for false.
     */
    private int localFullScreen = 0;

    /**
     * Filled by loadRetryCounts from UafOperationHandler.extraData each time a getter is called.
     */
    private int triedBioCount = 0;
    private int triedCertCount = 0;

    /**
     * Instantiates a new authentication.
     *
     * @param context  the context
     * @param callback the callback
     */
    public Authentication(Context context, FIDOCallbackResult callback, String requrl,
                          String resurl) {
        FidoLogger.log(logTag, "[Authentication] ======== Authentication 생성 (1) ========");
        FidoLogger.log(logTag, "[Authentication] requrl : " + requrl);
        FidoLogger.log(logTag, "[Authentication] resurl : " + resurl);

        this.context = context;
        this.callback = callback;
        // This constructor always uses the plain FIDO type; the five-argument form takes the type
        // from the caller.
        this.fidoType = MAGIC_FIDO_TYPE.FIDO;
        this.requestUrl = requrl;
        this.responseUrl = resurl;

        this.fidoUtil = new MagicFIDOUtil(this.context);
        // Uses the shared policy singleton, whose context now becomes this one.
        this.installPolicy = AuthInstallPolicy.getInstance(this.context);

        // Clears the static last-used certificate so getLastUsedCert does not return one left over
        // from an earlier object.
        ASMGetInfoHandler.clearLastUsedCert();
    }

    public Authentication(Context context, int fidoType, FIDOCallbackResult callback,
                          String requrl, String resurl) {
        FidoLogger.log(logTag, "[Authentication] ======== Authentication 생성 (2) ========");
        FidoLogger.log(logTag, "[Authentication] requrl : " + requrl);
        FidoLogger.log(logTag, "[Authentication] resurl : " + resurl);
        FidoLogger.log(logTag, "[Authentication] fidoType : " + fidoType);
        this.context = context;
        this.callback = callback;
        this.fidoType = fidoType;
        this.requestUrl = requrl;
        this.responseUrl = resurl;

        this.fidoUtil = new MagicFIDOUtil(this.context);
        this.installPolicy = AuthInstallPolicy.getInstance(this.context);

        ASMGetInfoHandler.clearLastUsedCert();
    }

    public void setBioVerifyStateCheckEnable(boolean isCheckBioState) {
        FidoLogger.log(logTag, "[Authentication] call setBioVerifyStateCheckEnable ");
        checkBioState = isCheckBioState;
    }

    public void setNetworkTimeout(int conTimeout, int readTimeout) {
        FidoLogger.log(logTag, "[Authentication] call connectTimeOut " +
                "connectTimeOut : " + conTimeout + " , readTimeOut : " + readTimeout);

        this.connectTimeout = conTimeout;
        this.readTimeout = readTimeout;
    }

    public void disUseWaitDialog() {
        FidoLogger.log(logTag, "[Authentication] call disUseWaitDialog ");
        // Setting true here is what causes the "useDialog" extra to be sent on later launches.
        useDialog = true;
    }

    /**
     * Sets the FIDO black device list.
     *
     * @param deviceList the new FIDO black device list
     */
    public void setFIDOBlackDeviceList(ArrayList<String> deviceList) {
        FidoLogger.log(logTag, "[Authentication] call setFIDOBlackDeviceList ");
        // The logging loop is wrapped in a try block so that a logging failure cannot stop the
        // list from being stored below.
        try {
            if (deviceList != null) {
                for (int i = 0; i < deviceList.size(); i++) {
                    FidoLogger.log(logTag, "deviceList[" + i + "] is " + deviceList.get(i));
                }
                FidoLogger.log(logTag, "deviceList finish");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new ResourceStrings is created even when deviceList is null, replacing any earlier
        // list.
        this.blackList = new ResourceStrings();
        this.blackList.setBlackDeviceList(deviceList);
    }

    public void setInstallAuthenticatorByPolicy(int... policy) {
        FidoLogger.log(logTag, "[Authentication] call setInstallAuthenticatorByPolicy ");
        installPolicy.installPolicies(policy);
    }

    public String getToken() {
        FidoLogger.log(logTag, "[Authentication] call getToken ");
        // Returns null until onTokens has run; otherwise only the first token's value is returned.
        if (tokens == null)
            return null;
        return tokens[0].getValue();
    }

    public String getUserID() {
        FidoLogger.log(logTag, "[Authentication] call getUserID ");
        return userId;
    }

    public void setLocalAuthFullScreen(boolean isFullScreen) {
        FidoLogger.log(logTag, "[Authentication] call setLocalAuthFullScreen  " + isFullScreen);
        if (isFullScreen == true)
            localFullScreen = 1;
        else
            localFullScreen = 2;
    }

    private void launchAuthentication(Hashtable<Object, Object> RPContext, ArrayList<byte[]> DataToBeSigned) {
        // Clears the selected certificate first, so a certificate from a previous call is reused
        // only if this RPContext supplies one again.
        FidoLibrary.getInstance().setSelectedCert(null);
        FidoLogger.log(this.getClass().getSimpleName(),
                "[Authentication] Send  fidoSDKActivity");
        FidoLogger.log("TIME", ">>>>>>>1AUTH ST>>>>>>>>>>");
        if (RPContext == null) {
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false,
                    new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, "RPContext Table is NULL"));
            return;
        }

        // If no FIDO type is available, the error is reported through the callback with a
        // localized message and nothing is launched.
        if (fidoUtil.getAvailableTypes() == 0) {
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false, new FidoResult(
                    FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context,
                    "CANNOT_USE_FIDO")
            ));
            return;
        }
        // A running operation keeps its callback; nothing is started here.
        if (inProgress) {
            ForcedFlag.endFrocedCancel();
            return;
        }

        // Marked before launching so that resumeAuthentication can find a pending request even
        // before the first result arrives.
        if (divideAuthStep)
            pendingAuth = true;

        mTransCallback = new FidoCallback() {
            @Override
            public void onComplete(boolean result, FidoResult object) {
                FidoLogger.log("TIME", ">>>>>>>10AUTH END>>>>>>>>>>");
                try {
                    FidoLogger.log(getClass().getSimpleName(), "[Authentication] onFidoResult Callback " + object.getDescription() + " ( " + object.getErrorCode() + " )");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Error code 10 keeps pendingAuth set, so resumeAuthentication still works after
                // that result; any other code ends the pending request.
                if (divideAuthStep && object.getErrorCode() != 10)
                    pendingAuth = false;

                // The flag is cleared before forwarding the result, so a new request started from
                // inside the caller's handler is not turned away.
                inProgress = false;
                ForcedFlag.endFrocedCancel();
                FidoLibrary.getInstance().setSelectedCert(null);
                callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, result, object);
            }

            @Override
            public void onMessage(String message) {
                sessionKey = message;
            }

            @Override
            public void onTokens(Token[] tokens) {
                // Tokens are stored before the user ID is taken from them, so getUserID and
                // getToken both reflect the same response.
                Authentication.this.tokens = tokens;
                userId = CommonFunc.getUserIdFromToken(Authentication.this.tokens);
            }

            @Override
            public void onByteList(ArrayList<byte[]> byteList) {
                signedData = byteList;
            }

            @Override
            public void onCertificates(KCertificateInfo[] certificates) {
                certInfos = certificates;
            }

            @Override
            public void onBytes(byte[] data) {
                random = data;
            }
        };

        // A caller-supplied certificate is taken out of RPContext before the table is put into the
        // intent, and it becomes the selected certificate. If no userName is present, the
        // certificate's subject DN is used as the name and the certificate is recorded as last
        // used. A value that is not a KFIDOCertInfo is reported as an invalid parameter.
        if (RPContext.containsKey("certificate")) {
            try {
                KFIDOCertInfo myCert = (KFIDOCertInfo) RPContext.get("certificate");
                RPContext.remove("certificate");

                FidoLibrary.getInstance().setSelectedCert(myCert);

                if (RPContext.containsKey("userName") == false) {
                    RPContext.put("userName", myCert.getSubjectDN());
                    ASMGetInfoHandler.setLastUsedCert(myCert.getCertificate());
                }
            } catch (Exception e) {
                FidoLogger.log(logTag, " check certificate error : " + e.getMessage());
                // casting error
                callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false, new FidoResult(
                        FidoResult.ERROR_INVALID_PARAMETER, "RPContext Table type casting error "));
                return;
            }
        }

        // When exactly one registered certificate matches the user name, it becomes the last-used
        // certificate; with zero or several matches, the existing value is kept.
        if (RPContext.containsKey("userName")) {
            KFIDOCertInfo[] certList = getRegistedCertListWithUserID((String) RPContext.get("userName"));

            if (certList != null && certList.length == 1)
                ASMGetInfoHandler.setLastUsedCert(certList[0].getCertificate());
        }

        Intent i = new Intent();
        i.putExtra("fidoType", fidoType);

        i.putExtra("opCode", "Auth");
        i.putExtra("contextKey", RPContext);
        i.putExtra("conTimeOut", connectTimeout);
        i.putExtra("readTimeOut", readTimeout);
        i.putExtra("reqURL", requestUrl);
        i.putExtra("resURL", responseUrl);
        i.putExtra("checkBioState", checkBioState);
        // Data to sign is attached only for the KFIDO type; for other types it is ignored.
        if (DataToBeSigned != null && fidoType == MAGIC_FIDO_TYPE.KFIDO) {
            i.putExtra("tobeData", DataToBeSigned);
        }
        if (useDialog)
            i.putExtra("useDialog", useDialog);

        // local authentication options, passed serialized to the SDK activity
        Hashtable<String, Object> timeOutObj = new Hashtable<String, Object>();
        timeOutObj.put("ReqAuth_MAXTryLocal", maxLocalTry);
        timeOutObj.put("ReqAuth_RetryLocal", localRetry);
        timeOutObj.put("ReqAuth_HideBackLocal", hideBackground);

        timeOutObj.put("ReqAuth_MAXTryCertLocal", maxCertTry);
        timeOutObj.put("ReqAuth_RetryCertLocal", localCertRetry);
        timeOutObj.put("ReqAuth_DisalbeVerifyCert", disableVerifyCert);
        timeOutObj.put("ReqAuth_LocalFullScreen", localFullScreen);
        timeOutObj.put("ReqAuth_CheckBioState", checkBioState);

        // The options table is serialized to bytes and sent under the "localRetry" extra. Setter
        // changes therefore take effect only on the next launch.
        byte[] timeOut = ConvertObject.objectToByteArray(timeOutObj);
        i.putExtra("localRetry", timeOut);
        ForcedFlag.endFrocedCancel();
        // While another operation is running, nothing is launched and no callback fires.
        if (inProgress == false) {
            // Setting the flag before starting means that a second call made before completion
            // returns early at the inProgress check above.
            inProgress = true;
            launcher = new FidoSdkStarter(context);
            // The starter's flag comes from divideAuthStep; checkBioState travels separately, both
            // as an extra and inside the options table.
            launcher.setCheckBioState(divideAuthStep);
            launcher.startFidoSdk(i);
        }
    }

    /**
     * Clears the last-used certificate and any earlier signed data, records a start time keyed by
     * RPContext.toString(), and then launches with no data to sign.
     */
    public void startAuthentication(Hashtable<Object, Object> RPContext) {
        FidoLogger.log(logTag, "[Authentication] call startAuthentication  ");
        ASMGetInfoHandler.clearLastUsedCert();
        // The list is emptied in place, so a list obtained earlier from getSignedData becomes
        // empty as well.
        if (signedData != null)
            signedData.clear();

        TimeUtil.timeStart(" start authentication");
        CheckAuthTime.setFidoStartTime(RPContext.toString());

        launchAuthentication(RPContext, null);
    }

    public void startAuthentication(Hashtable<Object, Object> RPContext,
                                    FIDOCallbackResult callback) {
        TimeUtil.timeStart(" start authentication");
        ASMGetInfoHandler.clearLastUsedCert();
        if (signedData != null)
            signedData.clear();
        CheckAuthTime.setFidoStartTime(RPContext.toString());
        // A null callback keeps the current one; a non-null callback replaces it for this call and
        // for all later ones.
        if (callback != null) {
            this.callback = callback;
        }

        launchAuthentication(RPContext, null);
    }

    /**
     * Runs the same checks as launchAuthentication but installs handlers that only report whether
     * the user is registered and keep the certificates returned.
     */
    public void startCheckRegUserID(Hashtable<Object, Object> RPContext) {
        if (RPContext == null) {
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false,
                    new FidoResult(FidoResult.ERROR_INVALID_PARAMETER, "RPContext Table is NULL"));
            return;
        }

        if (fidoUtil.getAvailableTypes() == 0) {
            callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false, new FidoResult(
                    FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context,
                    "CANNOT_USE_FIDO")
            ));
            return;
        }
        // A running operation keeps its callback; nothing is started here.
        if (inProgress) {
            ForcedFlag.endFrocedCancel();
            return;
        }

        mTransCallback = new FidoCallback() {
            @Override
            public void onComplete(boolean result, FidoResult object) {
                inProgress = false;
                ForcedFlag.endFrocedCancel();
                // Code 0 sets registered and reports SUCCESS with the incoming result flag. A
                // permission or network error is passed through with result false. Any other error
                // is reported as code 0 SUCCESS with result false. For example, a server "not
                // found" error reaches the caller as (false, code 0), and isRegistedUserID returns
                // false.
                if (object.getErrorCode() == 0) {
                    registered = true;
                    object = new FidoResult(0, ResourceStrings.getResourceString(context,
                            "SUCCESS"));
                } else {
                    registered = false;
                    if (object.getErrorCode() == FidoResult.ERROR_UNACCEPTED_PERMISSION) {
                        result = false;
                    } else if (object.getErrorCode() == FidoResult.ERROR_NETWORK_STATE) {
                        result = false;
                    } else {
                        object = new FidoResult(0, ResourceStrings.getResourceString(context,
                                "SUCCESS"));
                        result = false;
                    }
                }
                // Uses the check-user request code rather than the auth code, so the caller can
                // tell the two kinds of result apart.
                callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_CHECK_USER_ID, result, object);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onTokens(Token[] tokens) {
            }

            @Override
            public void onByteList(ArrayList<byte[]> byteList) {
            }

            @Override
            public void onCertificates(KCertificateInfo[] certificates) {
                certInfos = certificates;
            }

            @Override
            public void onBytes(byte[] data) {
            }
        };

        Intent i = new Intent();
        i.putExtra("fidoType", fidoType);

        i.putExtra("intentType", 5264);
        i.putExtra("opCode", "Auth");
        i.putExtra("contextKey", RPContext);
        i.putExtra("conTimeOut", connectTimeout);
        i.putExtra("readTimeOut", readTimeout);
        // Unlike a plain authentication, this launch sends no response URL, no checkBioState extra
        // and no local options table.
        i.putExtra("reqURL", requestUrl);
        if (useDialog)
            i.putExtra("useDialog", useDialog);

        ForcedFlag.endFrocedCancel();
        if (inProgress == false) {
            inProgress = true;
            launcher = new FidoSdkStarter(context);
            launcher.setCheckBioState(divideAuthStep);
            launcher.startFidoSdk(i);
        }
    }

    /**
     * Reflects the last completed startCheckRegUserID; it is false until one has completed.
     */
    public boolean isRegistedUserID() {
        return registered;
    }

    /**
     * Unlike the one-argument overload, this does not clear the last-used certificate or earlier
     * signed data before launching.
     */
    public void startAuthentication(Hashtable<Object, Object> RPContext, ArrayList<byte[]> DataToBeSigned) {
        FidoLogger.log(logTag, "[Authentication] call startAuthentication(KFIDO) ");
        CheckAuthTime.setFidoStartTime(RPContext.toString());
        launchAuthentication(RPContext, DataToBeSigned);
    }

    /**
     * Also skips the start-time record; the callback rule is the same as in the other overload.
     */
    public void startAuthentication(Hashtable<Object, Object> RPContext, ArrayList<byte[]> DataToBeSigned, FIDOCallbackResult callback) {
        FidoLogger.log(logTag, "[Authentication] call startAuthentication(KFIDO) ");
        if (callback != null) {
            this.callback = callback;
        }
        launchAuthentication(RPContext, DataToBeSigned);
    }

    /**
     * Returns the stored list itself, which is filled by onByteList and emptied by the next
     * startAuthentication(RPContext) call.
     */
    public ArrayList<byte[]> getSignedData() {
        return signedData;
    }

    /**
     * Read from ASMGetInfoHandler's static state, which is shared with every other Authentication
     * instance.
     */
    public byte[] getLastUsedCert() {
        return ASMGetInfoHandler.getLastUsedCert();
    }

    public byte[] getRandom() {
        return random;
    }

    public void setLocalRetryCount(int maxLocalRetryCount, int localRetryCount) {
        maxLocalTry = maxLocalRetryCount;
        localRetry = localRetryCount;
    }

    public void setHideBackGround(boolean isHide) {
        hideBackground = isHide;
    }

    public void setLocalCertRetryCount(int maxLocalRetryCount, int cInt) {
        maxCertTry = maxLocalRetryCount;
        localCertRetry = cInt;
    }

    public void setIsDiableVerifyCert(boolean disalbeVerifyCert) {
        disableVerifyCert = disalbeVerifyCert;
    }

    public int getTriedVerifyBioCount() {
        loadRetryCounts();
        return triedBioCount;
    }

    public int getTriedVerifyCertCount() {
        loadRetryCounts();
        return triedCertCount;
    }

    /**
     * With no extraData, both counts reset to 0; otherwise they are read from the
     * ReqAuth_RetryLocal and ReqAuth_RetryCertLocal entries.
     */
    private void loadRetryCounts() {
        Hashtable extra = UafOperationHandler.extraData;
        if (extra != null) {
            triedBioCount = (int) extra.get("ReqAuth_RetryLocal");
            triedCertCount = (int) extra.get("ReqAuth_RetryCertLocal");
        } else {
            triedBioCount = 0;
            triedCertCount = 0;
        }
    }

    /**
     * Acts only when divideAuthStep is on; otherwise it returns silently and never calls the
     * callback.
     */
    public void resumeAuthentication(Context context, FIDOCallbackResult callback) {

        if (divideAuthStep) {
            if (pendingAuth == false) {
                // The error message is resolved with the stored context, while the screen below is
                // opened with the context passed in.
                callback.onFIDOResult(FIDORequestCode.REQUEST_CODE_AUTH, false,
                        new FidoResult(FidoResult.ERROR_AUTH_REQUEST_NOT_EXIST,
                                ResourceStrings.getResourceString(this.context, "ERROR_AUTH_REQUEST_NOT_EXIST")));
                return;
            }
            // Replacing the field redirects the result, because the installed onComplete reads
            // this field when it forwards.
            this.callback = callback;
            UAFProcessor.showFIDOAuthentication(context);
        }

    }

    /**
     * Must be set before starting, because pendingAuth and the starter's flag are decided at
     * launch time.
     */
    public void setDivideAuthStep(boolean isDivide) {
        divideAuthStep = isDivide;
    }

    public KFIDOCertInfo[] getRegistedCertList() {
        // Each call creates a new FidoSdkStarter just to query the registered certificates.
        FidoSdkStarter starter = new FidoSdkStarter(context);
        return starter.getCertList();
    }

    /**
     * launchAuthentication also uses this lookup to choose the last-used certificate when exactly
     * one certificate matches.
     */
    public KFIDOCertInfo[] getRegistedCertListWithUserID(String userID) {
        FidoSdkStarter starter = new FidoSdkStarter(context);
        return starter.getCertListWithUserName(userID);
    }

}
