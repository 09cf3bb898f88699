/*
 * Answers an ASM GetRegistrations request in two message steps without writing to any database.
 * Step 1 parses the request and finds the authenticator by index. It then collects every app ID
 * registered under the authenticator's AAID for this caller's certificate hash and the default
 * user ID, and the key IDs stored for each app. Step 2 wraps the result in a
 * GetRegistrationsResponse and returns its JSON under the "message" extra. Any failure in step 1
 * goes straight to step 2 with status 1.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.authenticator.common.asm.command.AppRegistration;
import com.dream.magic.fido.authenticator.common.asm.command.GetRegistrationsOut;
import com.dream.magic.fido.authenticator.common.asm.command.GetRegistrationsRequest;
import com.dream.magic.fido.authenticator.common.asm.command.GetRegistrationsResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

public class GetRegistrationsHandler extends Handler
{
    private static final String logTag = GetRegistrationsHandler.class.getSimpleName();

    private String requestJson = null;
    private ASMDBHelper asmDb = null;
    private ASMProcessor processor = null;

    private Context context = null;

    private GetRegistrationsRequest request = null;
    private ASMAuthenticator authenticator = null;
    /**
     * Set only when step 1 succeeds; step 2 attaches it only for status 0, so an error response
     * carries no registration data.
     */
    private GetRegistrationsOut registrations = null;

    private short statusCode = 0;

    GetRegistrationsHandler(Context context, String requestJson,
                                   ASMDBHelper asmDb, ASMProcessor processor)
    {
        this.context = context;
        this.requestJson = requestJson;
        this.asmDb = asmDb;
        this.processor = processor;
    }

    private GetRegistrationsRequest parseRequest()
    {

        FAuthLog.debug("Activty확인","createGetRegistrationsRequest strRequest  : " + requestJson);
        try
        {
            return GetRegistrationsRequest.fromJSON(requestJson);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch( msg.what )
        {
            // start: collect the registrations of the authenticator
            case 1:
                //asm파서
                request = parseRequest();

                if( request == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(2);
                    return;
                }

                short authIndex = request.getAuthenticatorIndex();
                authenticator = asmDb.getASMAuthenticator(authIndex);
                if( authenticator == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(2);
                    return;
                }

                AppRegistration[]appReg;
                // Both filters are passed to the app ID lookup in Base64URL form.
                String callerHash = Base64URLHelper.encodeToString(AuthUtils.getCallerCertHash(context));
                String userId = Base64URLHelper.encodeToString(AuthUtils.getDefaultUserId());
                String []appIDs = asmDb.getAppIds(
                        authenticator.getAAID(), callerHash, userId);

                // Finding no app IDs gives an empty registration list with status 0, not an error.
                if( appIDs == null )
                    appReg = new AppRegistration[0];
                else
                {
                    appReg = new AppRegistration[appIDs.length];

                    for( int i = 0; i < appReg.length; i++ )
                    {
                        // Key IDs are looked up by AAID and app ID only, without the caller and
                        // user filters used for the app IDs.
                        String []keyIDs = asmDb.getKeyIds(authenticator.getAAID(), appIDs[i]);
                        appReg[i] = new AppRegistration(appIDs[i], keyIDs);
                    }
                }

                registrations = new GetRegistrationsOut();
                registrations.setAppRegs(appReg);

                sendEmptyMessage(2);
                break;

            // finish: return the response
            case 2:
                //자원 정리
                GetRegistrationsResponse response =
                        new GetRegistrationsResponse();

                response.setStatusCode(statusCode);

                if( statusCode == 0 )
                    response.setResponseData(registrations);

                String responseJson = response.toJSON();

                FAuthLog.debug(logTag, "ASM GetRegistrations 응답 메시지: " + responseJson);
                // Set to 164 before the reply on both success and failure, as in the other ASM
                // handlers.
                ASMProcessor.ACCESS_AUTH_STATE = 164;

                Intent intent = new Intent();
                intent.putExtra("message", responseJson);
                // RESULT_OK is used in all cases; the outcome is the status code inside the JSON.
                processor.sendResultCallback(Activity.RESULT_OK, intent);
                break;
        }
    }
}
