/*
 * Handles the UAF client side of each request Intent: ProcessRequest reads the extras and routes
 * on UAFIntentType to discovery, a policy check, a UAF operation or completion handling. An
 * operation is validated and parsed into a RegReq, AuthReq or DeregReq and matched against
 * authenticator infos from AsmRegistry. Registration and authentication store the selection, final
 * challenge and parsed request in static fields, then launch AsmListActivity; deregistration sends
 * ASM requests directly. ProcessResponse later takes each ASM activity result and hands it to
 * ASMResponseReceiver according to bits in the request code. All state is static and shared, so
 * one request is expected at a time, and clear() and resetPending() empty it between flows.
 */
package com.dream.magic.fido.client.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.client.asm.ui.AsmListActivity;
import com.dream.magic.fido.client.AppLog;
import com.dream.magic.fido.client.AsmRegistry;
import com.dream.magic.fido.client.AsmRequestSender;
import com.dream.magic.fido.client.ASMResponseReceiver;
import com.dream.magic.fido.client.FacetRequestSender;
import com.dream.magic.fido.client.ResponseCallback;
import com.dream.magic.fido.uaf.application.Authenticator;
import com.dream.magic.fido.uaf.application.DiscoveryData;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.processor.AuthReq;
import com.dream.magic.fido.uaf.processor.DeregReq;
import com.dream.magic.fido.uaf.processor.RegReq;
import com.dream.magic.fido.uaf.protocol.AuthenticationRequest;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.DeregisterAuthenticator;
import com.dream.magic.fido.uaf.protocol.Policy;
import com.dream.magic.fido.uaf.protocol.RegistrationRequest;
import com.dream.magic.fido.uaf.protocol.Version;
import com.dream.magic.fido.uaf.util.ForcedFlag;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * ProcessRequest() 핵심함수 UAFIntentType을 구분하여 각 동작에 따른 메소드를 호출하고 결과를 UAFClient에 전달한다.
 */
public class UAFProcessor {

    private static final String TAG = UAFProcessor.class.getSimpleName();

    /**
     * Set by inRegistration from RegReq.getRegisterRequest and read back through getRegReq;
     * clear() sets it to null.
     */
    private static RegistrationRequest registrationRequest = null;
    private static AuthenticationRequest authenticationRequest = null;
    /**
     * Holds the final challenge parameters from whichever of inRegistration or inAuthentication
     * ran last, so each flow overwrites the other's value.
     */
    private static String finalChallenge = null;
    /**
     * Holds the two-level result of RegReq.process or AuthReq.process; setSelected can replace it,
     * and clear() sets it to null.
     */
    private static AuthenticatorInfo[][] selectedAuthenticators = null;
    /**
     * Private and never reassigned in this class, so the getInfo branch of ProcessResponse always
     * tries to read AAIDs from the request policy.
     */
    private static boolean parseAuthPolicy = true;
    /**
     * Filled only by inRegistration from RegReq.getNoAcceptedList; authentication leaves whatever
     * value is already there.
     */
    private static ArrayList<AuthenticatorInfo> noAcceptedList = null;

    private UAFProcessor() {}
    /**
     * Public and overwritten by every doOperation that gets past validation; checkPolicy declares
     * a local variable with the same name and does not touch this field.
     */
    public static String protocolMsg = null;
    /**
     * The pending fields are filled by inAuthentication and consumed by startAuthListActivity,
     * which clears them through resetPending after it launches the list.
     */
    private static AuthReq pendingAuthReq = null;
    private static String pendingAppId = null;
    private static String pendingKExclusiveData = null;
    /**
     * Becomes true once showFIDOAuthentication has been called; inAuthentication then skips the
     * ready notice and launches the list at once.
     */
    private static boolean authRequested = false;
    private static boolean divideAuthStep = false;

    /**
     * The value lasts only until the next resetPending, which runs after each launch of the
     * authentication list and at the start of registration and deregistration, so it must be set
     * again before every split authentication.
     */
    public static void setDivideAuthStep(boolean value) {
        divideAuthStep = value;
    }


    /**
     * Double quotes are stripped from the type, so a JSON-quoted value such as "DISCOVER" with its
     * quotes still matches. The Intent must carry extras and a UAFIntentType, because replace is
     * called on the value that is read. A type that matches no branch ends with UAFException(6).
     */
    public static void ProcessRequest(final Context context, Intent intent, ASMProcessor.ASMProcessorResultCallback asmcallback, UAFClient uafcallback) throws UAFException, Exception {
        Bundle fidolientbuRequest = intent.getExtras();
        String UAFtype = fidolientbuRequest.getString("UAFIntentType");
        UAFtype = UAFtype.replace("\"", "");

        fidolientbuRequest.getBoolean("divideAuthStep");

        AppLog.log(TAG, "ProcessRequestcall uafType : " + UAFtype);

        if("DISCOVER".equals(UAFtype)) {
            doDiscovery(context, uafcallback);
            return;
        }else if("CHECK_POLICY".equals(UAFtype)){
            final String uafMsg = fidolientbuRequest.getString("message");
            final String origin = fidolientbuRequest.getString("origin");
            checkPolicy(context, uafMsg, origin, uafcallback);
            return;
        }else if("UAF_OPERATION".equals(UAFtype)){
            AppLog.log(TAG, UAFtype + "in..");
            final String uafMsg = fidolientbuRequest.getString("message");
            AppLog.log(TAG, "uafmsg = " + uafMsg);
            String channel = fidolientbuRequest.getString("channelBindings");
            AppLog.log(TAG, "channel = " + channel);
            final String origin = fidolientbuRequest.getString("origin");
            AppLog.log(TAG, "origin = " + origin);
            String kExclusiveData = fidolientbuRequest.getString("kexclusiveData");
            AppLog.log(TAG, "kExclusiveData = " + kExclusiveData);
            doOperation(context, uafMsg, channel, origin, kExclusiveData, asmcallback, uafcallback);
            return;


        }else if("UAF_OPERATION_COMPLETION_STATUS".equals(UAFtype)){
            AppLog.log(TAG, UAFtype + "in..");
            final String uafMsg = fidolientbuRequest.getString("message");
            AppLog.log(TAG, "UAFMessage = " + uafMsg);
            // Bundle.getShort returns 0 when responseCode is absent, so a missing code reaches
            // doOperationCompletion as 0.
            Short statusCode = fidolientbuRequest.getShort("responseCode");
            AppLog.log(TAG, "statusCode = " + statusCode);
            doOperationCompletion(context, uafMsg, statusCode);
            return;
        }

        AppLog.log(TAG, "UAFIntentType is not match..");
        throw new UAFException(6);

    }

    /**
     * ASM results are told apart only by the bits of requestCode. userRandom is handed to
     * ASMResponseReceiver before the message is checked, so it is kept even when the message turns
     * out to be missing.
     */
    public static void ProcessResponse(Context context, int requestCode, int resultCode,
                                       Intent responseIntent, ASMProcessor.ASMProcessorResultCallback asmcallback, Intent uafIntent) throws UAFException, Exception {

        AppLog.log(TAG, "ProcessResponse call..RequestCode = " + Integer.toHexString(requestCode));

        byte[] userRandom = responseIntent.getExtras().getByteArray("userRandom");
        if (userRandom != null) {
            ASMResponseReceiver.setUserRandom(userRandom);
        }

        String asmMsg = responseIntent.getExtras().getString("message");
        if(asmMsg == null){
            AppLog.log(TAG, "message from asm is null..");
            throw new UAFException(255);
        }
        AppLog.log(TAG, "=====asmMsg= " + asmMsg);

        // Masks are tested from the highest bit down and the first match wins; a code carrying
        // both 0x8000000 and 0x8000 is therefore handled only as getInfo.
        if((requestCode & 0x8000000) == 0x8000000){

            // getInfo
            ASMResponseReceiver.receiveGetInfoOut(requestCode, asmMsg);

            // The getInfo output is followed straight away by a getRegistrations request, which is
            // filtered by the AAIDs in the original request's policy when those can be parsed.
            String[] aaids = null;
            if(parseAuthPolicy){
                try {
                    String uafMessage = uafIntent.getExtras().getString("message");
                    UAFMessage fidomsg = UAFMessage.fromJSON(uafMessage);
                    String authReq = fidomsg.getUafProtocolMessage();
                    AuthReq reqMsg = new AuthReq();
                    reqMsg.parseMessage(authReq);
                    Policy policy = reqMsg.getPolicy();
                    aaids = policy.getAAIDs();
                } catch (Exception e) {
                    AppLog.log(TAG, e.getMessage());
                }
            }

            AsmRequestSender.sendGetRegistrations(context, aaids, asmcallback);

            return;
        }

        // The getRegistrations result ends the chain, because nothing further is sent from this
        // branch.
        if((requestCode & 0x8000) == 0x8000){

            // getRegi
            ASMResponseReceiver.receiveGetRegistrationsOut(requestCode, asmMsg);

            return;
        }

        // register
        if((requestCode & 0x4000) == 0x4000) {

            ASMResponseReceiver.receiveRegisterOut(context, asmMsg);
            return;
        }

        // authenticate
        if((requestCode & 0x2000) == 0x2000) {

            ASMResponseReceiver.receiveAuthenticateOut(context, asmMsg);
            return;
        }

        // deregister
        if((requestCode & 0x1000) == 0x1000) {

            ASMResponseReceiver.receiveDeregistrationOut(context, asmMsg);
            return;
        }

        // A code with none of the five tested bits set fails with UAFException(255).
        AppLog.log(TAG, "[ProcessResponse] requestcode mismatch..");
        throw new UAFException(255);
    }

    /**
     * The context must be an Activity, because it is cast to get the component name. The reply
     * lists version 1.0 as the only supported UAF version and carries errorCode 0 with RESULT_OK.
     */
    public static void doDiscovery(Context context, UAFClient mpcallback){
        AppLog.log(TAG, "doDiscovery in");
        
        Version[] versions = new Version[1];
        versions[0] = new Version(1, 0);

        // Builds the same 1.0 value as versions[0], using setters with parsed shorts instead of
        // the constructor.
        Version version = new Version();
        version.setMajor(Short.parseShort("1"));
        version.setMinor(Short.parseShort("0"));

        DiscoveryData ddata = new DiscoveryData();
        ddata.setClientVendor("SAMPLEVENDOR");
        ddata.setClientVersion(version);
        ddata.setSupportedUAFVersions(versions);
        // When AsmRegistry returns null, toAuthenticators also returns null and the discovery data
        // carries no authenticator array.
        ddata.setAvailableAuthenticators(toAuthenticators(AsmRegistry.getAllAuthenticatorInfos()));

        // Assigns the same state value that every completed path in this class sets before it
        // replies.
        UAFClient.ACCESS_FIDOClient_STATE = 164;
        
        Intent intent = new Intent();
        AppLog.log(TAG, "intent = " + intent.toString());
        intent.putExtra("UAFIntentType",
                "DISCOVER_RESULT");
        intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());

        AppLog.log(TAG, "commoponentName = " + ((Activity) context).getComponentName().flattenToString());

        intent.putExtra("discoveryData", ddata.toJSON());
        AppLog.log(TAG, "UAFDiscoveryData = " + ddata.toJSON());
        intent.putExtra("errorCode", (short)0);

        // K-exclusive 데이터가 있으면 함께 전달
        String kExclusiveData = AsmRegistry.getKData();
        if (kExclusiveData != null) {
            AppLog.log(TAG, "KExclusiveData = " + kExclusiveData);
            intent.putExtra("kexclusiveData", kExclusiveData);
        }

        AppLog.log(TAG, "setResult");
        AppLog.log(TAG, "finish");
        mpcallback.sendUAFClientResult(Activity.RESULT_OK, intent);
    }

    /**
     * Copies each AuthenticatorInfo field by field into an Authenticator at the same index, so
     * output order follows input order. The ASM versions become the supported UAF versions, null
     * input gives null, and an empty array gives an empty array.
     */
    private static Authenticator[] toAuthenticators(AuthenticatorInfo[] authenticatorInfo){
        Authenticator[] authenticators = null;
        if(authenticatorInfo != null){
            authenticators = new Authenticator[authenticatorInfo.length];
            int i = 0;
            
            for(AuthenticatorInfo info : authenticatorInfo){

                authenticators[i] = new Authenticator();
                authenticators[i].setTitle(info.getTitle());
                authenticators[i].setAaid(info.getAAID());
                authenticators[i].setDescription(info.getDescription());
                authenticators[i].setSupportedUAFVersions(info.getAsmVersions());
                authenticators[i].setAssertionScheme(info.getAssertionScheme());
                authenticators[i].setAuthenticationAlgorithm(info.getAuthenticationAlgorithm());
                authenticators[i].setAttestationTypes(info.getAttestationTypes());
                authenticators[i].setUserVerification(info.getUserVerification());
                authenticators[i].setKeyProtection(info.getKeyProtection());
                authenticators[i].setMatcherProtection(info.getMatcherProtection());
                authenticators[i].setAttachmentHint(info.getAttachmentHint());
                authenticators[i].setIsSecondFactorOnly(info.isSecondFactorOnly());
                authenticators[i].setTcDisplay(info.getTcDisplay());
                authenticators[i].setTcDisplayContentType(info.getTcDisplayContentType());
                authenticators[i].setTcDisplayPNGCharacteristics(info.getTcDisplayPNGCharacteristics());
                authenticators[i].setIcon(info.getIcon());
                authenticators[i].setSupportedExtensionIDs(info.getSupportedExtensionIDs());
                i++;
            }
        }

        return authenticators;
    }

    /**
     * Runs the same matching as a real operation but starts no ASM call and no UI; it only checks
     * that at least one authenticator set qualifies. The APK key hash is passed as the facet and
     * channel bindings are null. Any failure reaches the caller as an exception, and a validation
     * error is remapped to code 6.
     */
    public static void checkPolicy(final Context context, String uafMsg, String origin, UAFClient mpcallback) throws UAFException, Exception {
        AppLog.log(TAG, "checkPolicy in");

        UAFMessage fidomsg = null;

        fidomsg = UAFMessage.fromJSON(uafMsg);

        try {
            fidomsg.checkValidation();
        } catch (UAFException e1) {
            throw new UAFException(6);
        }

        String type = fidomsg.getOperation();
        if(type == null) {
            throw new UAFException(6);
        }

        AppLog.log(TAG, "fido operation = " + type);

        String protocolMsg = fidomsg.getUafProtocolMessage();
        AppLog.log(TAG, "Protocol Msg = " + protocolMsg);

        String appid = fidomsg.getAppID();
        AppLog.log(TAG, "appid = " + appid);

        // facetId is used only by the Auth branch to look up app-specific infos; the Reg branch
        // matches against every registered authenticator.
        String facetId = FacetResolver.getFacetId(context, appid);
        String apkKeyHash = FacetResolver.getApkKeyHash(context);
        
        // The substring test is case-sensitive, so "Dereg" does not contain "Reg" and
        // deregistration falls through to the error branch; checkPolicy accepts only registration
        // and authentication.
        if(type.indexOf("Reg") != -1) {

            if(AsmRegistry.getAllAuthenticatorInfos() == null){
                AppLog.log(TAG, "ASMManager.getAuthenticatorInfos(appid) is null");
                throw new UAFException(5);
            }

            RegReq reqMsg = new RegReq();
            reqMsg.parseMessage(protocolMsg);
            reqMsg.setAuthenticatorInfos(AsmRegistry.getAllAuthenticatorInfos());
            AuthenticatorInfo[][] infosSelected = reqMsg.process(apkKeyHash, null);
            
            // A null or empty selection means no authenticator meets the policy, and the check
            // fails with code 5.
            if(infosSelected == null || infosSelected.length == 0) {
                throw new UAFException(5);
            }

        }else if(type.indexOf("Auth") != -1) {

            AuthReq reqMsg = new AuthReq();
            reqMsg.parseMessage(protocolMsg);
            reqMsg.setAuthenticatorInfos(AsmRegistry.getAuthenticatorInfosForAppId(facetId));
            AuthenticatorInfo[][] infosSelected = reqMsg.process(apkKeyHash, null);

            if(infosSelected == null || infosSelected.length == 0) {
                throw new UAFException(5);
            }
        }else {

            AppLog.log(TAG, "type is mismatch.. type : [" + type + "]");

            throw new UAFException(6);
        }

        // Both registries are emptied here because a policy check ends the flow and no ASM step
        // follows it.
        AsmRegistry.clear();
        clear();

        UAFClient.ACCESS_FIDOClient_STATE = 164;

        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", "CHECK_POLICY_RESULT");
        intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
        intent.putExtra("errorCode", (short)0);

        mpcallback.sendUAFClientResult(Activity.RESULT_OK, intent);
    }

    /**
     * Sends no reply. It resets the client state and, when a message is present, requires it to
     * contain a protocol message; a null uafMsg is accepted silently, and statusCode is only
     * logged.
     */
    public static void doOperationCompletion(final Context context, String uafMsg, Short statusCode) throws Exception {

        AppLog.log(TAG, "doOperationCompletion in");
        AppLog.log(TAG, "Response code is " + statusCode);

        UAFMessage fidomsg = null;

        UAFClient.ACCESS_FIDOClient_STATE = 164;

        if(uafMsg != null){
            fidomsg = UAFMessage.fromJSON(uafMsg);

            String protocolMsg = fidomsg.getUafProtocolMessage();

            if(protocolMsg == null) {
                throw new UAFException(6);
            }
        }

    }

    /**
     * A pending cancel is checked before any parsing and answered with errorCode 3. A validation
     * failure is answered through the callback with errorCode 6 rather than thrown, but a null
     * operation type is thrown to the caller. The trusted-facets fetch makes the rest of the
     * operation asynchronous.
     */
    public static void doOperation(final Context context, final String uafMsg, final String channelBindings, final String origin, final String kExclusiveData, final ASMProcessor.ASMProcessorResultCallback asmcallback, final UAFClient uafcallback) throws UAFException, Exception {
        AppLog.log(TAG, "operateRequest in");

        if(ForcedFlag.getStateCancel()){

            AsmRegistry.clear();
            clear();

            Intent intent = new Intent();
            intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
            intent.putExtra("errorCode", (short)3);

            uafcallback.sendUAFClientResult(Activity.RESULT_CANCELED, intent);
            return;
        }

        final UAFMessage fidomsg = UAFMessage.fromJSON(uafMsg);

        AppLog.log(TAG, "Request Msg = " + fidomsg.getUafProtocolMessage());

        try {
            fidomsg.checkValidation();
        } catch (UAFException e1) {

            AsmRegistry.clear();
            clear();

            Intent intent = new Intent();
            intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
            intent.putExtra("errorCode", (short)6);

            uafcallback.sendUAFClientResult(Activity.RESULT_CANCELED, intent);

            e1.printStackTrace();

            return;
        }

        final String tp = fidomsg.getOperation();
        if(tp == null) {
            throw new UAFException(6);
        }

        AppLog.log(TAG, "fido operation = " + tp);

        // This public static field is captured in a local for the trusted-facets callback, so a
        // later doOperation that runs before that response does not change the message the
        // earlier callback processes.
        protocolMsg = fidomsg.getUafProtocolMessage();
        final String opProtocolMsg = protocolMsg;
        String appid = fidomsg.getAppID();
        AppLog.log(TAG, "appid = " + appid);

        String facetId = FacetResolver.getFacetId(context, appid);

        // This is a substring test, not a prefix test: any facet id containing "https" goes
        // through the GET of trusted facets before inOperation runs.
        if(facetId.contains("https")){
            AppLog.log(TAG, "before inOperation...");
            {
                // trusted facets 목록을 받아온 뒤 처리
                FacetRequestSender.sendRequest(facetId, new ResponseCallback() {
                    @Override
                    public void onResult(String responseBody) {
                        try {
                            AppLog.log(TAG, "ResponseBody is " + responseBody);
                            // On this path inOperation receives the APK key hash as its facet id
                            // and the response body as the trusted facets list, whereas the other
                            // branch passes facetId with no trusted facets.
                            inOperation(context, tp, opProtocolMsg, channelBindings, FacetResolver.getApkKeyHash(context), responseBody, kExclusiveData, asmcallback, uafcallback);
                        } catch (UAFException e) {
                            AsmRegistry.clear();
                            clear();

                            UAFClient.ACCESS_FIDOClient_STATE = 164;

                            Intent intent = new Intent();
                            intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                            intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
                            intent.putExtra("errorCode", (short)e.getStatusCode());

                            uafcallback.sendUAFClientResult(Activity.RESULT_CANCELED, intent);

                            e.printStackTrace();

                        } catch (Exception e2) {
                            AsmRegistry.clear();
                            clear();

                            UAFClient.ACCESS_FIDOClient_STATE = 164;

                            Intent intent = new Intent();
                            intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                            intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
                            intent.putExtra("errorCode", (short)255);
                            uafcallback.sendUAFClientResult(Activity.RESULT_CANCELED, intent);

                            e2.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppLog.log(TAG, "Network Error : " + errorMessage);
                        AsmRegistry.clear();
                        clear();

                        UAFClient.ACCESS_FIDOClient_STATE = 164;

                        Intent intent = new Intent();
                        intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                        intent.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
                        intent.putExtra("errorCode", (short)4001);

                        uafcallback.sendUAFClientResult(Activity.RESULT_CANCELED, intent);
                    }
                }, "GET");

            }

        }else{

            AppLog.log(TAG, "before inOperation...");

            // Reads the static field that was assigned a few lines above in the same call, so it
            // carries this request's message.
            inOperation(context, tp, protocolMsg, channelBindings, facetId, null, kExclusiveData, asmcallback, uafcallback);
        }


    }

    /**
     * Checks "Reg", then "Auth", then "Dereg" as case-sensitive substrings; a type containing both
     * "Reg" and "Auth" is treated as registration, and anything else ends with code 6.
     */
    private static void inOperation(Context context, String type, String protocolMsg, String channelBindings, String facetId, String trustedFacets, String kExclusiveData, ASMProcessor.ASMProcessorResultCallback asmcallback, UAFClient uafcallback) throws UAFException, UnsupportedEncodingException, InvalidException {
        AppLog.log(TAG, "inOperation in... type is " + type);

        if(type.indexOf("Reg") != -1) {
            AppLog.log(TAG, "Reg");
            inRegistration(context, protocolMsg, channelBindings, facetId, trustedFacets, kExclusiveData, asmcallback);

        }else if(type.indexOf("Auth") != -1) {
            AppLog.log(TAG, "Auth");
            inAuthentication(context, protocolMsg, channelBindings, facetId, trustedFacets, kExclusiveData, asmcallback, uafcallback);

        }else if(type.indexOf("Dereg") != -1){
            inDeregistration(context, protocolMsg, facetId, asmcallback);

        }else {

            AppLog.log(TAG, "type is mismatch.. type : [" + type + "]");

            throw new UAFException(6);
        }
    }

    /**
     * Clears any pending split authentication first, so a stale authentication request cannot be
     * launched after this registration. The results are left in the static fields before
     * AsmListActivity starts.
     */
    private static void inRegistration(Context context, String uafMsg, String channelBindings, String facetId, String trustedFacets, String kExclusiveData, ASMProcessor.ASMProcessorResultCallback callback)
            throws UAFException, UnsupportedEncodingException, InvalidException {

        resetPending();
        AppLog.log(TAG, "inRegistration in");
        AppLog.log(TAG, "facetId : " + facetId);
        AppLog.log(TAG, "uafMsg : " + uafMsg);
        
        if(kExclusiveData != null) {
            AppLog.log(TAG, "kExclusiveData : " + kExclusiveData);
        }
        
        // Registration matches against every known authenticator, so an empty registry fails with
        // code 5 before parsing.
        if(AsmRegistry.getAllAuthenticatorInfos() == null){
            AppLog.log(TAG, "ASMManager.getAuthenticatorInfos(appid) is null");
            throw new UAFException(5);
        }

        RegReq reqMsg = new RegReq();
        // parseMessage
        reqMsg.parseMessage(uafMsg);


        String appId = reqMsg.getAppID();

        // If the request has no app ID, the facet id takes its place; on the https path that is
        // the APK key hash.
        if(appId == null || appId.isEmpty()) {
            appId = facetId;
        }


        reqMsg.setAuthenticatorInfos(AsmRegistry.getAllAuthenticatorInfos());


        // Trusted facets are set only when they were fetched, which happens only on the https path
        // of doOperation.
        if(trustedFacets != null){

            reqMsg.setTrustedFacets(trustedFacets);
        }

        // The channel bindings are passed through unchanged to the request's processing, along
        // with the facet id.
        selectedAuthenticators = reqMsg.process(facetId, channelBindings);
        noAcceptedList = reqMsg.getNoAcceptedList();

        if(selectedAuthenticators != null){
            AppLog.log(TAG, "selected.length = " + selectedAuthenticators.length);
        }else {
            AppLog.log(TAG, "selected is null");
        }

        if(noAcceptedList != null){
            AppLog.log(TAG, "noAcceptedList.size = " + noAcceptedList.size());
        }else {
            AppLog.log(TAG, "noAcceptedList is null");
        }

        finalChallenge = reqMsg.getFinalChallengeParams();
        AppLog.log(TAG, "finalChallenge : " + finalChallenge);

        registrationRequest = reqMsg.getRegisterRequest();


        // overridePendingTransition(0, 0) suppresses the transition animation when the list
        // activity opens.
        Intent intent = new Intent(context.getApplicationContext(), AsmListActivity.class);
        intent.putExtra("uiUAFType", reqMsg.getOperation());
        intent.putExtra("uiUAFAppID", appId);
        
        if(kExclusiveData != null) {
            intent.putExtra("uiUAFKExclu", kExclusiveData);

        }
        
        ((Activity)context).startActivity(intent);
        ((Activity)context).overridePendingTransition(0, 0);

        AppLog.log(TAG, "inRegistration send intent...");
    }

    /**
     * Unlike registration and deregistration it does not call resetPending first, so an earlier
     * showFIDOAuthentication call is still honoured. Infos are looked up by the resolved appId,
     * and a null result fails with code 5.
     */
    private static void inAuthentication(Context context, String uafMsg, String channelBindings, String facetId, String trustedFacets, String kExclusiveData, ASMProcessor.ASMProcessorResultCallback asmcallback, UAFClient uafcallback)
            throws UAFException, UnsupportedEncodingException, InvalidException {

        AuthReq reqMsg = new AuthReq();
        // parseMessage.
        reqMsg.parseMessage(uafMsg);

        String appId = reqMsg.getAppID();

        if(appId == null || appId.isEmpty()) {
            appId = facetId;
        }

        AuthenticatorInfo[] authenticatorInfos = AsmRegistry.getAuthenticatorInfosByAppId(appId);

        if(authenticatorInfos == null){
            AppLog.log(TAG, "ASMManager.getAuthenticatorInfos(appid) is null");
            throw new UAFException(5);
        }

        reqMsg.setAuthenticatorInfos(authenticatorInfos);

        if(trustedFacets != null){
            reqMsg.setTrustedFacets(trustedFacets);
        }

        final AuthReq finalReqMsg = reqMsg;

        AppLog.log(TAG, "before areq.process");
        AppLog.log(TAG, "uafMsg : " + uafMsg);
        // The selection and final challenge are stored before the split check, so they are in
        // place whether the list opens now or later.
        selectedAuthenticators = reqMsg.process(facetId, channelBindings);

        finalChallenge = reqMsg.getFinalChallengeParams();

        authenticationRequest = reqMsg.getAuthReq();

        // The parsed request, app id and K data are kept so that startAuthListActivity can build
        // the launch Intent later.
        pendingAuthReq = finalReqMsg;
        pendingAppId = appId;
        pendingKExclusiveData = kExclusiveData;

        // 인증 단계를 나누는 경우 준비 완료만 알리고 showFIDOAuthentication() 호출을 기다린다
        if (divideAuthStep && !authRequested) {
            // This ready reply carries only FirstReadySuccess, with no UAFIntentType or errorCode
            // extras.
            Intent intent = new Intent();
            intent.putExtra("FirstReadySuccess", true);
            uafcallback.sendUAFClientResult(Activity.RESULT_OK, intent);
            return;
        }

        startAuthListActivity(context);
    }


    /**
     * Also clears divideAuthStep and authRequested, so each split authentication needs a fresh
     * setDivideAuthStep(true) and a fresh showFIDOAuthentication call.
     */
    private static void resetPending() {
        pendingAuthReq = null;
        pendingAppId = null;
        pendingKExclusiveData = null;
        authRequested = false;
        divideAuthStep = false;
    }

    /**
     * The flag is set before the null check. A call that arrives before inAuthentication has
     * stored a request is remembered, and inAuthentication then opens the list straight away
     * instead of reporting ready.
     */
    public static void showFIDOAuthentication(Context context) {
        authRequested = true;
        if (pendingAuthReq == null || pendingAppId == null) {
            return;
        }
        startAuthListActivity(context);
    }

    /**
     * Requires pendingAuthReq to be non-null, since its operation is read. Pending state is reset
     * after launching, so a second showFIDOAuthentication call finds nothing and returns.
     */
    private static void startAuthListActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AsmListActivity.class);
        intent.putExtra("uiUAFType", pendingAuthReq.getOperation());
        intent.putExtra("uiUAFAppID", pendingAppId);
        if (pendingKExclusiveData != null) {
            intent.putExtra("uiUAFKExclu", pendingKExclusiveData);
        }

        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
        resetPending();
    }


    /**
     * The expected number of responses is registered with ASMResponseReceiver before any request
     * is sent, and then one deregister request goes out per entry. An empty array expects zero and
     * sends nothing; a null result fails with code 6.
     */
    private static void inDeregistration(Context context, String uafMsg, String facetId, ASMProcessor.ASMProcessorResultCallback callback) throws UAFException, InvalidException {
        resetPending();
        DeregReq reqMsg = new DeregReq();
        reqMsg.parseMessage(uafMsg);

        String appId = reqMsg.getAppID();
        if(appId == null || appId.isEmpty()) {
            appId = facetId;
        }

        DeregisterAuthenticator[] infos = reqMsg.process();

        if(infos != null) {
            ASMResponseReceiver.expectDeregistrations(infos.length);
            for(DeregisterAuthenticator info : infos){
                AsmRequestSender.sendDeregister(context, appId, info.getAAID(), info.getKeyID(), callback);
            }
        }else{
            throw new UAFException(6);
        }
    }

    /**
     * Returns the shared array itself, so changes the caller makes to it are visible to every
     * reader.
     */
    public static AuthenticatorInfo[][] getSelected() {
        return selectedAuthenticators;
    }

    /**
     * selected must be non-null, because its length is logged before it is stored.
     */
    public static void setSelected(AuthenticatorInfo[][] selected) {
        AppLog.log("UAFProcessor", "setSelected : " + selected.length);
        selectedAuthenticators = selected;
    }

    public static ArrayList<AuthenticatorInfo> getNoAccepted(){
        return noAcceptedList;
    }

    public static RegistrationRequest getRegReq() {
        return registrationRequest;
    }

    public static void setRegReq(RegistrationRequest registrationRequest) {
        UAFProcessor.registrationRequest = registrationRequest;
    }

    public static AuthenticationRequest getAuthReq() {
        return authenticationRequest;
    }

    public static void setAuthReq(AuthenticationRequest authenticationRequest) {
        UAFProcessor.authenticationRequest = authenticationRequest;
    }
    public static String getFinalChallenge() {
        return finalChallenge;
    }

    public static void setFinalChallenge(String finalChallenge) {
        UAFProcessor.finalChallenge = finalChallenge;
    }

    /**
     * Resets only the operation results; the pending authentication fields, divideAuthStep and the
     * public protocolMsg are left as they are.
     */
    public static void clear(){
        AppLog.log(TAG, "[UAFProcessor] clear called...");
        registrationRequest = null;
        authenticationRequest = null;
        finalChallenge = null;
        selectedAuthenticators = null;
        noAcceptedList = null;
    }
}
