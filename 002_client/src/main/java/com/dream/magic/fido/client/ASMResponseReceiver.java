/*
 * Collects the JSON answers that ASMs return and turns them into client state or a final UAF
 * result. GetInfo and GetRegistrations answers are stored into AsmSession objects held by
 * AsmRegistry, and they advance its shared counters. Each Register or Authenticate answer adds one
 * assertion to a static list. When the number received equals the count AsmRequestSender reports
 * as sent, one response is built, the UI Activity is finished and the result goes to
 * UAFClient.procClass. Deregister answers are counted down from the number given to
 * expectDeregistrations. All state is static, so one operation must complete, or resetState must
 * run, before the next one starts.
 */
package com.dream.magic.fido.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.client.asm.protocol.ASMResponse;
import com.dream.magic.fido.client.asm.protocol.AuthenticateOut;
import com.dream.magic.fido.client.asm.protocol.GetInfoOut;
import com.dream.magic.fido.client.asm.protocol.GetRegistrationOut;
import com.dream.magic.fido.client.asm.protocol.RegisterOut;
import com.dream.magic.fido.client.process.UAFClient;
import com.dream.magic.fido.client.process.UAFProcessor;
import com.dream.magic.fido.uaf.application.UAFMessage;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticationResponse;
import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.dream.magic.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.dream.magic.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.dream.magic.fido.uaf.protocol.RegistrationResponse;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import java.util.ArrayList;

/**
 * This class process the response which received from ASMs.<br>
 * By received all of responses, this class construct UAFResponse and send the result to UAFClient.
 */
public class ASMResponseReceiver {

    private static final String logTag = ASMResponseReceiver.class.getSimpleName();

    /**
     * Assertions gathered across the calls of the current Register or Authenticate operation;
     * resetState empties them once the response is sent.
     */
    private static ArrayList<AuthenticatorRegistrationAssertion> registrationAssertions = new ArrayList<AuthenticatorRegistrationAssertion>();
    private static ArrayList<AuthenticatorSignAssertion> authenticatorSignAssertion = new ArrayList<AuthenticatorSignAssertion>();

    /**
     * Counts of Register and Authenticate answers received so far, compared with
     * AsmRequestSender's send counts to find the last answer of a batch.
     */
    private static int regRecvCount;
    private static int authRecvCount;
    /**
     * Deregister answers still awaited; it goes negative when extra answers arrive, which makes
     * receiveDeregistrationOut drop them.
     */
    private static int deregPending;

    /**
     * Set by setUserRandom and handed out once: the next completed Register or Authenticate result
     * carries a copy, and the field is then cleared.
     */
    private static byte[] userRandom = null;
    /**
     * Last ID_KFIDO_EXTRA_DATA value seen by storeExtraData; it survives between operations
     * because resetState leaves it alone.
     */
    public static String extraData = null;

    /**
     * This method called when the <b>asm request</b> is "GetInfo".<br>
     * this method stores the result of GetInfoOut to the ASM session.
     * @param asmIndex
     * @param responseJson response of ASMRequest.
     * @throws UAFException
     */
    public static void receiveGetInfoOut(int asmIndex, String responseJson) throws UAFException {
        AppLog.debug(logTag, "receiveGetInfoOut in===================================");

        // The incoming index has 134217728 added; subtracting it gives the position in the ASM
        // list, e.g. 134217730 maps to element 2. A result outside the list makes elementAt throw.
        AsmSession asmSession = AsmRegistry.getASMs().elementAt(asmIndex - 134217728);

        ASMResponse asmResponse = new ASMResponse("GetInfoOut");
        asmResponse.fromJSON(responseJson);
        short statusCode = asmResponse.getStatusCode();

        // Any nonzero status aborts before the session is touched, since throwStatusError always
        // throws.
        if (statusCode != 0) {
            throwStatusError(statusCode);
        }
        GetInfoOut getInfoOut = (GetInfoOut)asmResponse.getResponseData();
        AuthenticatorInfo[] authenticators = getInfoOut.getAuthenticators();

        // An answer with no authenticators is rejected with error 5 and does not advance
        // currentASMCount.
        if (authenticators != null && authenticators.length != 0) {
            // add all  the received authenticators to storage
            asmSession.addAuthenticatorInfos(authenticators);

            Extension[] exts = asmResponse.getExts();

            // Failures while decoding the extensions are only printed, so a bad certificate info
            // extension never fails the GetInfo answer.
            try {
                if(exts != null){
                    for(Extension ext : exts){

                        if(ext.getId().equalsIgnoreCase("ID_KFIDO_CERTIFICATE_INFO")){
                            byte[] certInfo = Base64URLHelper.decode(ext.getData());
                            asmSession.setKData(new String(certInfo, "UTF-8"));
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Incremented only after the authenticators have been stored in the session.
            AsmRegistry.currentASMCount++;
        } else {
            // throw the exception
            AppLog.debug(logTag, "Authenticators is required field");
            throw new UAFException(5);
        }
        AppLog
                .debug(logTag, "receiveGetInfoOut end [currentASMCount] = " + AsmRegistry.currentASMCount);
    }

    /**
     * This method called when the <b>asm request</b> is "GetRegistrations".<br>
     * this method stores the result of getRegistrationsOut to the ASM session.
     * @param jobNum
     * @param responseJson
     * @throws UAFException
     */
    public static void receiveGetRegistrationsOut(int jobNum,String responseJson) throws UAFException {
        AppLog.debug(logTag, "receiveGetRegistrationsOut in===================================");

        // jobNum packs two indexes: bits 16 to 23 give the ASM index, and the low 16 bits minus
        // 32768 give the app registration index. Example: 0x00028005 gives asmIndex 2 and
        // appRegIndex 0x8005 - 32768 = 5.
        int asmIndex = (jobNum >>> 16) & 0xFF;
        int appRegIndex = (jobNum & 0xFFFF) - 32768;

        ASMResponse asmResponse = new ASMResponse("GetRegistrationOut");
        asmResponse.fromJSON(responseJson);

        short statusCode = asmResponse.getStatusCode();
        if (statusCode != 0) {
            throwStatusError(statusCode);
        }

        GetRegistrationOut getRegistrationsOut = (GetRegistrationOut)asmResponse.getResponseData();
        // Empty or missing registrations leave the session unchanged but still count as an answer
        // below.
        if (getRegistrationsOut != null && getRegistrationsOut.getAppRegs() != null
                && getRegistrationsOut.getAppRegs().length > 0){

            AppLog.debug(logTag, "AppRegistration is seted..");
            AsmSession asmSession = AsmRegistry.getASMs().get(asmIndex);

            asmSession.setAppRegistration(appRegIndex, getRegistrationsOut.getAppRegs());
        }
        // Grows for every successful answer, including empty ones, so it counts completed requests
        // rather than stored registrations.
        AsmRegistry.currentAppRegisterCount++;

        AppLog.debug(logTag, "receiveGetRegistrationsOut out");
    }

    /**
     * This method called when the <b>asm request</b> is "Register".<br>
     * this method process the response of Register request.<br>
     * the response has assertion and extensions that related device's info and data.<br>
     * all of assertions received, this method construct RegistrationResponse and send it through UAFClient.procClass.sendUAFClientResult.
     * @param context UI Activity's context
     * @param responseJson response of ASMRequest.
     * @throws UAFException
     */
    public static void receiveRegisterOut(Context context, String responseJson) throws UAFException {

        AppLog.debug(logTag, "receiveRegisterOut in===================================");
        AppLog.debug(logTag, "receiveRegisterOut = "+ responseJson);
        ASMResponse asmResponse = new ASMResponse("RegisterOut");
        asmResponse.fromJSON(responseJson);
        short statusCode = asmResponse.getStatusCode();

        // Runs before the status check, so extra data is kept even from a failed answer.
        storeExtraData(asmResponse.getExts());

        // A failure throws before the assertion is stored and before regRecvCount grows.
        if (statusCode != 0) {
            throwStatusError(statusCode);
        }

        RegisterOut registerOut = (RegisterOut)asmResponse.getResponseData();

        AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
        assertion.setAssertionScheme(registerOut.getAssertionScheme());
        assertion.setAssertion(registerOut.getAssertion());

        Extension[] extensions = null;
        Extension[] rpExtensions = null;
        // Extensions are split by id. ID_KFIDO_SIGNED_DATA goes into this assertion for the
        // server, ID_KFIDO_RP_SIGNED_DATA and ID_KFIDO_AUTH_NAME go to the message's additional
        // data, and any other id is dropped.
        Extension[] exts = asmResponse.getExts();
        if(exts != null){
            ArrayList<Extension> serverArray = new ArrayList<Extension>();
            ArrayList<Extension> rpArray = new ArrayList<Extension>();

            for(Extension ext : exts){
                if(ext.getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA")){
                    AppLog.debug(logTag, ">> Set KFIDO Signed Data for sending to Server in Assertions");
                    serverArray.add(ext);
                }else if(ext.getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")){
                    AppLog.debug(logTag, ">> Set KFIDO Signed Data for sending to RPClient in AdditionalData");
                    rpArray.add(ext);
                }
                else if(ext.getId().equalsIgnoreCase("ID_KFIDO_AUTH_NAME")){
                    AppLog.debug(logTag, ">> Set Registered Auth Name Data for sending to RPClient in AdditionalData");
                    rpArray.add(ext);
                }
            }
            if(serverArray.size() > 0){
                extensions = new Extension[serverArray.size()];
                for(int i = 0; i < serverArray.size(); i++){
                    extensions[i] = serverArray.get(i);
                }

                assertion.setExtensions(extensions);
            }
            // rpExtensions is local to this call, so only the answer that completes the batch
            // supplies the additional data; RP extensions from earlier answers are not kept.
            if(rpArray.size() > 0){
                rpExtensions = new Extension[rpArray.size()];
                for(int i = 0; i < rpArray.size(); i++){
                    rpExtensions[i] = rpArray.get(i);
                }
            }
        }

        registrationAssertions.add(assertion); //add ASM's Result
        regRecvCount++;
        AppLog.debug(logTag, "ASMRequester.getRegSendCount()" + AsmRequestSender.getRegisterSendCount());
        AppLog.debug(logTag, "regRecvCount "+ regRecvCount);

        // if every ASM has returned ( regRecvCount == AsmRequestSender.getRegisterSendCount() )
        // construct UAFResponse to UAFClient
        if (AsmRequestSender.getRegisterSendCount() == regRecvCount) {

            RegistrationResponse regResponse = new RegistrationResponse(1, 0);
            // The header and final challenge come from the request UAFProcessor holds, so that
            // request must still be set when the last answer arrives.
            regResponse.setHeader(UAFProcessor.getRegReq().getHeader());
            regResponse.setFCParams(UAFProcessor.getFinalChallenge());

            for (int i = 0; i < registrationAssertions.size(); i++) {
                regResponse.addAssertion( registrationAssertions.get(i));
            }

            UAFMessage uafMessage = new UAFMessage();
            String regResponseJSON = regResponse.toJSON();
            uafMessage.setUafProtocolMessage(regResponseJSON);
            AppLog.debug(logTag, "RegistrationResponse : " + regResponseJSON);

            if(rpExtensions != null) {
                uafMessage.setAdditionalData(rpExtensions);
            }

            UAFClient.ACCESS_FIDOClient_STATE = 164;

            Intent result = new Intent();
            result.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            // context must be an Activity; any other Context type makes this cast throw
            // ClassCastException.
            result.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
            result.putExtra("message", uafMessage.toJSON());
            result.putExtra("errorCode", (short) 0);

            if (userRandom != null) {
                // A copy goes into the Intent and the field is cleared, so the same random is
                // never attached to a later result.
                result.putExtra("userRandom", userRandom.clone());
                userRandom = null;
            }

            // The assertions are already serialised into uafMessage, so counters and lists can be
            // reset now, before the Activity closes and the result is sent; the next operation
            // then starts from zero.
            AsmRequestSender.resetCounters();

            resetState();
            // Close the UI Activity
            ((Activity) context).finish();
            ((Activity) context).overridePendingTransition(0, 0);

            AppLog.debug(logTag, "all received regAssertions.. from ASM...");
            UAFClient.procClass.sendUAFClientResult(Activity.RESULT_OK, result);
        }
    }

    /**
     * This method called when the <b>asm request</b> is "Authenticate".<br>
     * this method process the response of Authenticate request.<br>
     * the response has assertion and extensions that related device's info and data.<br>
     * all of assertions received, this method construct the AuthenticationResponse and send it through UAFClient.procClass.sendUAFClientResult.
     * @param context UI Activity's context
     * @param responseJson response of ASMRequest.
     * @throws UAFException
     */
    public static void receiveAuthenticateOut(Context context,String responseJson) throws UAFException{

        AppLog.debug(logTag, "receiveAuthenticateOut in===================================");
        AppLog.debug(logTag, "receiveAuthenticateOut = "+ responseJson);
        ASMResponse asmResponse = new ASMResponse("AuthenticateOut");
        asmResponse.fromJSON(responseJson);
        short statusCode = asmResponse.getStatusCode();

        // As in receiveRegisterOut, extra data is stored before the status is checked, so a failed
        // answer can still set it.
        storeExtraData(asmResponse.getExts());

        if (statusCode != 0) {
            throwStatusError(statusCode);
        }

        AuthenticateOut authenticateOut = (AuthenticateOut)asmResponse.getResponseData();

        AuthenticatorSignAssertion asa = new AuthenticatorSignAssertion();
        asa.setAssertionScheme(authenticateOut.getAssertionScheme());
        asa.setAssertion(authenticateOut.getAssertion());

        Extension[] rpExtensions = null;
        Extension[] extensions = null;
        // The outcome matches receiveRegisterOut although the list names are swapped.
        // ID_KFIDO_SIGNED_DATA collects in rpArray and goes into this sign assertion, while
        // ID_KFIDO_RP_SIGNED_DATA and ID_KFIDO_AUTH_NAME collect in serverArray and end up in the
        // additional data.
        Extension[] exts = asmResponse.getExts();
        if(exts != null) {
            ArrayList<Extension> serverArray = new ArrayList<Extension>();
            ArrayList<Extension> rpArray = new ArrayList<Extension>();

            for (Extension ext : exts) {
                if (ext.getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA")) {
                    AppLog.debug(logTag, ">> Set KFIDO Signed Data for sending to Server in Assertions");
                    rpArray.add(ext);
                } else if (ext.getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")) {
                    AppLog.debug(logTag, ">> Set KFIDO Signed Data for sending to RPClient in AdditionalData");
                    serverArray.add(ext);
                }
                else if (ext.getId().equalsIgnoreCase("ID_KFIDO_AUTH_NAME")) {
                    AppLog.debug(logTag, ">> Set Registered Auth Name Data for sending to RPClient in AdditionalData");
                    serverArray.add(ext);
                }
            }
            if (rpArray.size() > 0) {
                extensions = new Extension[rpArray.size()];
                for (int i = 0; i < rpArray.size(); i++) {
                    extensions[i] = rpArray.get(i);
                }

                asa.setExtensions(extensions);
            }
            if (serverArray.size() > 0) {
                rpExtensions = new Extension[serverArray.size()];
                for (int i = 0; i < serverArray.size(); i++) {
                    rpExtensions[i] = serverArray.get(i);
                }
            }
        }
        // As with registration, only the last answer's RP extensions reach the additional data,
        // because rpExtensions is local.
        authenticatorSignAssertion.add(asa); //add ASM's Result

        authRecvCount++;
        AppLog.debug(logTag, "authRecvCount " + authRecvCount);

        // if every ASM has returned ( authRecvCount == AsmRequestSender.getAuthSendCount() )
        // construct UAFResponse to UAFClient
        if (AsmRequestSender.getAuthSendCount() == authRecvCount) {

            AuthenticationResponse authResponse = new AuthenticationResponse(1, 0);
            authResponse.setHeader(UAFProcessor.getAuthReq().getHeader());
            authResponse.setFcParams(UAFProcessor.getFinalChallenge());

            for(int i = 0 ; i < authenticatorSignAssertion.size() ; i++) {
                authResponse.addAssertion(authenticatorSignAssertion.get(i));
            }

            UAFMessage uafMessage = new UAFMessage();
            String authResponseJSON = authResponse.toJSON();
            uafMessage.setUafProtocolMessage(authResponseJSON);
            AppLog.debug(logTag, "AuthenticateResponse : " + authResponseJSON);

            if(rpExtensions != null) {
                uafMessage.setAdditionalData(rpExtensions);
            }

            UAFClient.ACCESS_FIDOClient_STATE = 164;

            Intent result = new Intent();

            result.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            // context must be an Activity here as well, or the cast throws.
            result.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
            result.putExtra("message", uafMessage.toJSON());
            result.putExtra("errorCode", (short) 0);

            if (userRandom != null) {
                result.putExtra("userRandom", userRandom.clone());
                userRandom = null;
            }


            // Reset before closing the Activity and sending, so a new operation begins with empty
            // lists and zero counts.
            AsmRequestSender.resetCounters();

            resetState();
            // Close the UI Activity
            ((Activity) context).finish();
            ((Activity) context).overridePendingTransition(0, 0);

            AppLog.debug(logTag, "all received authAssertion..from ASM...");
            UAFClient.procClass.sendUAFClientResult(Activity.RESULT_OK, result);
        }
    }


    /**
     * This method called when the <b>asm request</b> is "Deregister".<br>
     * this method process the response of Deregister request.<br>
     * this method directly sends the result through UAFClient.procClass.sendUAFClientResult without assertion process.
     * @param context
     * @param responseJson
     * @throws UAFException
     */
    public static void receiveDeregistrationOut(Context context,String responseJson) throws UAFException {
        AppLog.debug(logTag, "receiveDeregistrationOut in===================================");
        AppLog.debug(logTag, "receiveDeregistrationOut = "+ responseJson);

        // Built with no response type; only the status code is read from this answer.
        ASMResponse asmResponse = new ASMResponse(null);
        asmResponse.fromJSON(responseJson);
        short statusCode = asmResponse.getStatusCode();

        // One result per job: answers after the job was answered are dropped, and success waits
        // for the last one.
        if (--deregPending < 0) return;
        // A failing answer has already used up its slot, because the decrement happens before the
        // status check.
        if (statusCode != 0) {
            throwStatusError(statusCode);
        }
        // Example: after expectDeregistrations(2), the first successful answer leaves 1 and
        // returns, the second leaves 0 and sends the result, and a third makes it -1 and is
        // dropped.
        if (deregPending > 0) return;

        UAFClient.ACCESS_FIDOClient_STATE = 164;

        Intent result = new Intent();
        result.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
        result.putExtra("componentName", ((Activity) context).getComponentName().flattenToString());
        result.putExtra("errorCode", (short) 0);

        // Unlike Register and Authenticate, this result has no message or userRandom, the counters
        // are not reset and the Activity is not finished here.
        UAFClient.procClass.sendUAFClientResult(Activity.RESULT_OK, result);
    }

    /**
     * Must be called with the number of Deregister requests before their answers arrive;
     * resetState sets the count back to 0.
     */
    public static void expectDeregistrations(int count) {
        deregPending = count;
    }

    /**
     * Stores the array reference as given; a copy is made only when it is put into a result
     * Intent.
     */
    public static void setUserRandom(byte[] random) {
        userRandom = random;
    }

    /**
     * Maps ASM status codes to UAF error codes: 1 becomes 255, 2 becomes 1, 3 stays 3, and any
     * other value, e.g. 7, is thrown unchanged.
     */
    private static void throwStatusError (int statusCode) throws UAFException {

        if (statusCode == 1) {
            throw new UAFException(255);
        } else if (statusCode == 2) {
            throw new UAFException(1);
        } else if (statusCode == 3) {
            throw new UAFException(3);
        } else {
            // pass the rest of statusCodes back as is
            throw new UAFException(statusCode);
        }
    }


    /**
     * Clears the per-operation assertion lists and counters; userRandom and extraData are left as
     * they are.
     */
    public static void resetState() {
        registrationAssertions.clear();
        authenticatorSignAssertion.clear();

        authRecvCount = 0;
        regRecvCount = 0;
        deregPending = 0;
    }

    /**
     * If several extensions carry ID_KFIDO_EXTRA_DATA, the last one wins. A null list keeps the
     * previous value, and any exception is swallowed.
     */
    private static void storeExtraData(Extension[] exts){

        try {
            if(exts != null){
                for(Extension ext : exts){

                    if(ext.getId().equalsIgnoreCase("ID_KFIDO_EXTRA_DATA")){
                        AppLog.debug(logTag, ">> Set KFIDO EXTRA DATA >>");
                        extraData = ext.getData();
                    }
                }
            }
        }catch (Exception e){
        }
    }

}
