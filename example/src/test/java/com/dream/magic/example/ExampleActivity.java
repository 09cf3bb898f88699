/*
 * Holds the server URLs and user name, starts one FIDO operation at a time and records its
 * outcome. Each start method builds the SDK object with this activity as both its context and its
 * callback. It then points the token and user ID suppliers at that object and clears result before
 * starting it. onFIDOResult prints the outcome and stores it, and a waiting caller polls for that
 * stored value.
 */
package com.dream.magic.example;

import android.app.Activity;

import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.client.Authentication;
import com.dream.magic.fido.rpsdk.client.ContextKeys;
import com.dream.magic.fido.rpsdk.client.Deregistration;
import com.dream.magic.fido.rpsdk.client.FidoResult;
import com.dream.magic.fido.rpsdk.client.Registration;

import java.util.Hashtable;
import java.util.function.Supplier;

/**
 * The example app's activity: embeds the SDK as an app does. It registers, authenticates and
 * deregisters one user against the RP server's URLs and prints every onFIDOResult.
 */
public class ExampleActivity extends Activity implements FIDOCallbackResult {

    String requestUrl, responseUrl, userName;
    /** The last result of the running operation; null while it runs. */
    volatile FidoResult result;
    private Supplier<String> token, userId;

    /**
     * Must be called before any start method, because the start methods pass these values to the
     * SDK.
     */
    void useServer(String requestUrl, String responseUrl, String userName) {
        this.requestUrl = requestUrl;
        this.responseUrl = responseUrl;
        this.userName = userName;
    }

    void register() {
        Registration registration = new Registration(this, this, requestUrl, responseUrl);
        started(registration::getToken, registration::getUserID);
        registration.startRegistration(contextKey(null));
    }

    void authenticate(String transactionText) {
        Authentication authentication = new Authentication(this, this, requestUrl, responseUrl);
        started(authentication::getToken, authentication::getUserID);
        authentication.startAuthentication(contextKey(transactionText));
    }

    void deregister() {
        Deregistration deregistration = new Deregistration(this, this, requestUrl);
        started(deregistration::getToken, deregistration::getUserID);
        deregistration.startDeregistration(contextKey(null));
    }

    /**
     * Called before each start, so a callback that arrives during the start call already finds the
     * new suppliers and a cleared result.
     */
    private void started(Supplier<String> token, Supplier<String> userId) {
        this.token = token;
        this.userId = userId;
        result = null;
    }

    /**
     * The user ID always goes in. The transaction text goes in only when it is non-empty, so
     * authenticate(null) and authenticate("") both send none.
     */
    private Hashtable<Object, Object> contextKey(String transactionText) {
        Hashtable<Object, Object> contextKey = new Hashtable<>();
        contextKey.put(ContextKeys.KEY_USERID, userName);
        if (transactionText != null && !transactionText.isEmpty())
            contextKey.put(ContextKeys.KEY_TRANSACTIONTEXT, transactionText);
        return contextKey;
    }

    @Override
    public void onFIDOResult(int code, boolean ok, FidoResult fidoResult) {
        System.out.println("onFIDOResult code=" + code + " ok=" + ok + " result=" + fidoResult.getErrorCode()
                + " message=" + fidoResult.getDescription() + " token=" + token.get() + " userId=" + userId.get());
        // Stored after printing, so a poller sees a non-null result only once the output is
        // written.
        result = fidoResult;
    }
}
