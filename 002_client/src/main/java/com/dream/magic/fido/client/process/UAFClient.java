/*
 * Runs a FIDO UAF client request for an Android activity. startUAFClient passes the incoming
 * intent to handleRequest. Unless the intent is a completion status, it then enables the client,
 * clears the shared registry and processor state, and starts ASM discovery. ASM results come back
 * through the processor callback into onActivityResult, which hands them to
 * UAFProcessor.ProcessResponse and runs handleRequest again on the saved request intent. Failures
 * clear the shared state and report a canceled result through the finish callback.
 */
package com.dream.magic.fido.client.process;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.dream.magic.fido.authenticator.asm.api.ASMProcessor;
import com.dream.magic.fido.client.AppLog;
import com.dream.magic.fido.client.AsmRegistry;
import com.dream.magic.fido.client.ASMResponseReceiver;
import com.dream.magic.fido.uaf.exception.UAFException;

public class UAFClient {

    private static final String logTag = UAFClient.class.getSimpleName();
    private String uafType;
    private Intent requestIntent = null;
    private Context context = null;
    /**
     * Static, so it is shared by every instance. handleRequest does nothing while it is false.
     */
    private static boolean clientEnabled = false;

    public static final int ACCESS_REJECTION_STATE = 163;
    public static final int ACCESS_ACCEPTED_STATE = 164;
    /**
     * Mutable static. Each error path shown resets it to ACCESS_ACCEPTED_STATE.
     */
    public static int ACCESS_FIDOClient_STATE = 164;//default state


    //Client Callback
    private UAFClientFinishCallback finishCallback = null;

    /**
     * Points to the most recently constructed instance. It is passed to
     * UAFProcessor.ProcessRequest.
     */
    public static UAFClient procClass = null;

    //UAF Processor Callback
    private ASMProcessor.ASMProcessorResultCallback asmResultCallback = new ASMProcessor.ASMProcessorResultCallback() {
        @Override
        public void onASMProcessorResult(int requestCode, int resultCode, Intent indent) {
            // ASM results take the same path as activity results.
            onActivityResult(requestCode, resultCode, indent);
        }
    };

    private int callbackId = 0;//for Client callback

    private void handleRequest(Intent data) {
        //get UAF Intent Type
        uafType = data.getExtras().getString("UAFIntentType");
        boolean divideAuthStep = data.getExtras().getBoolean("divideAuthStep");
        AppLog.log(logTag, "FIDO Client onResume uafType : " + uafType);
        try {
            // startUAFClient calls this before turnOnClient. On a fresh start it returns here
            // unless an earlier request left the flag on.
            if (UAFClient.isEnableClient() == false) {
                AppLog.log(logTag, "clientstate is UAFClientDisable");
                return;
            }
            if (AsmRegistry.hasAvailableASM() && AsmRegistry.hasAvailableAppRegister()) {
                // The flag goes off before processing begins. A later handleRequest call from
                // onActivityResult is skipped unless something turns the flag back on.
                turnOffClient();
                UAFProcessor.setDivideAuthStep(divideAuthStep);
                UAFProcessor.ProcessRequest(context, data, asmResultCallback, procClass);
            }

        } catch (UAFException ex) {
            ex.printError();
            resetClient();
            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            sendErrorResult(ex.getStatusCode());
        } catch (Exception ex) {
            ex.printStackTrace();
            resetClient();
            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            // 255 is the generic error code for failures that are not UAFException.
            sendErrorResult(255);
        }
        ((Activity) context).overridePendingTransition(0, 0);//remove animation
    }

    public UAFClient(Context context) {
        this.context = context;
        procClass = this;
    }

    public void startUAFClient(Intent intent) {
        requestIntent = intent;
        handleRequest(requestIntent);
        try {
            // Quotes are stripped before the type is compared, so a value like
            // "\"UAF_OPERATION_COMPLETION_STATUS\"" still matches.
            String uafType = intent.getExtras().getString("UAFIntentType").replace("\"", "");
            AppLog.log(logTag, "ProcessRequestcall uafType : " + uafType);
            if ("UAF_OPERATION_COMPLETION_STATUS".equals(uafType)) {
                AppLog.log(logTag, "FIDO Client OperationComplete");
            } else {
                turnOnClient();
                // Both stores are cleared before init, so discovery starts from an empty registry.
                AsmRegistry.clear();
                UAFProcessor.clear();
                int discoverKey = intent.getExtras().getInt("MagicDiscoverKey");
                AsmRegistry.init(context, asmResultCallback, discoverKey);
                AppLog.log(logTag, "FIDO Client onCreate");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resetClient();
            sendErrorResult(255);
        }
    }

    public static void showOkDialogWithText(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);

        builder.setCancelable(true);
        builder.setPositiveButton("OK", null);

        AlertDialog alert = builder.create();
        alert.show();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent indent) {
        AppLog.log(logTag, "[UAFClient] onActivityResult in...");
        AppLog.log(logTag, "[UAFClient] resultCode = " + resultCode);

        // Only RESULT_OK goes on to process the response. Any other result code, or a non-UAF
        // exception, falls through to the reset below and reports 255.
        if (resultCode == Activity.RESULT_OK) {
            try {
                UAFProcessor.ProcessResponse(context, requestCode, resultCode, indent, asmResultCallback, requestIntent);
                // The saved request is retried after the response is processed. It only proceeds
                // if the client is enabled and the registry now has an available ASM and app
                // register.
                handleRequest(requestIntent);
                return;
            } catch (UAFException ex) {
                resetClient();
                ex.printError();
                ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
                sendErrorResult(ex.getStatusCode());
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        resetClient();
        ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
        sendErrorResult(255);
    }

    /**
     * Clears the static registry and processor state and disables the client. This affects every
     * instance.
     */
    private static void resetClient() {
        AsmRegistry.clear();
        UAFProcessor.clear();
        turnOffClient();
    }

    private void sendErrorResult(int errorCode) {
        // Static data held by ASMResponseReceiver. It is added as "message" only when it is
        // non-null.
        String extra = ASMResponseReceiver.extraData;
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", uafType);
        String componentName = ((Activity) context).getComponentName().flattenToString();
        intent.putExtra("componentName", componentName);
        // Sent as a short, so a status code of 255 is delivered as 255.
        intent.putExtra("errorCode", (short) errorCode);
        if (extra != null)
            intent.putExtra("message", extra);
        sendUAFClientResult(Activity.RESULT_CANCELED, intent);
    }

    public void sendUAFClientResult(int status, Intent data) {
        // setUAFClientCallback must be called first, otherwise finishCallback is still null here.
        finishCallback.onResultCallback(callbackId, status, data);
    }

    public void setUAFClientCallback(int callbackId, UAFClientFinishCallback cb) {
        this.finishCallback = cb;
        this.callbackId = callbackId;
    }

    public interface UAFClientFinishCallback {
        void onResultCallback(int callbackId, int status, Intent data);
    }

    public static boolean isEnableClient() {
        AppLog.log(logTag, "isEnableClient called client : " + clientEnabled);
        return clientEnabled;
    }

    public static void turnOnClient() {
        clientEnabled = true;
        AppLog.log(logTag, "turnOnClient called client : " + clientEnabled);
    }

    public static void turnOffClient() {
        clientEnabled = false;
        AppLog.log(logTag, "turnOffClient called client : " + clientEnabled);
    }
}
