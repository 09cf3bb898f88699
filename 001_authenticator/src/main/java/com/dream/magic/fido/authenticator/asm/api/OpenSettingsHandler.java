/*
 * Passes an ASM OpenSettings request to the local authenticator in five message steps, with each
 * step posting the next with sendEmptyMessage. Step 1 parses the request JSON and step 2 encodes
 * an OpenSettingsCmd that carries only the authenticator index. Step 3 sends the command, and step
 * 4 decodes the status code of the reply. Step 5 returns an OpenSettingsResponse JSON under the
 * "message" extra. No database is read or written, and any failure jumps to step 5 with statusCode
 * set.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.common.asm.command.OpenSettingsRequest;
import com.dream.magic.fido.authenticator.common.asm.command.OpenSettingsResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmd;
import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmdResp;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.auth.api.AuthOpenSettingsHandler;
import com.dream.magic.fido.uaf.auth.common.AuthException;

public class OpenSettingsHandler extends Handler
{
    private static final String logTag = OpenSettingsHandler.class.getSimpleName();

    private Context context = null;

    private ASMProcessor processor = null;
    private String requestJson = null;

    /**
     * Set in step 1 and read by buildCommand in step 2.
     */
    private OpenSettingsRequest request = null;

    private byte[] commandBytes = null;
    private byte[] authResult = null;

    /**
     * Reported in step 5; it stays 0 unless a step sets it.
     */
    private short statusCode = 0;

    OpenSettingsHandler(Context context, String requestJson, ASMDBHelper asmDb,
                               ASMProcessor processor)
    {
        this.context = context;
        this.requestJson = requestJson;
        this.processor = processor;
    }

    /**
     * The index is cast to a byte, so only its low eight bits reach the authenticator. Returns
     * null when encoding throws, and step 2 reports that as status 1.
     */
    private byte[] buildCommand()
    {
        OpenSettingsCmd cmd = new OpenSettingsCmd();
        cmd.setAuthenticatorIndex((byte) request.getAuthenticatorIndex().shortValue());

        try
        {
            return cmd.encode();
        }
        catch( AuthException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on any parse error instead of throwing.
     */
    private OpenSettingsRequest parseRequest()
    {
        try
        {
            return OpenSettingsRequest.fromJSON(requestJson);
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
            // start: parse the request
            case 1:
                //asm파서
                request = parseRequest();

                if( request == null )
                {
                    // Parse, encode and decode failures all report status 1 (error).
                    statusCode = 1;
                    sendEmptyMessage(5);
                    return;
                }

                sendEmptyMessage(2);
                break;

            // build the authenticator command
            case 2:
                commandBytes = buildCommand();
                if( commandBytes == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(5);
                    break;
                }
                sendEmptyMessage(3);
                break;

            // send the command to the authenticator
            case 3:

                new AuthOpenSettingsHandler();
                // Step 4 is posted for whatever reply comes back, including null; decoding there
                // decides the status.
                authResult = AuthOpenSettingsHandler.openSettings(commandBytes);

                sendEmptyMessage(4);
                break;

            // decode the authenticator response
            case 4:
                short authStatus;
                try
                {
                    // A reply that fails to decode ends with status 1. Otherwise the authenticator's
                    // status is passed on as for Deregister: 0 and 2 unchanged, any other becomes 1.
                    authStatus = OpenSettingsCmdResp.decode(authResult).getStatusCode();
                }
                catch( AuthException e )
                {
                    e.printStackTrace();
                    statusCode = 1;
                    sendEmptyMessage(5);
                    break;
                }
                statusCode = (authStatus == 0 || authStatus == 2) ? authStatus : 1;
                sendEmptyMessage(5);
                break;

            // finish: return the response
            case 5:
                //자원 정리
                OpenSettingsResponse response =
                        new OpenSettingsResponse();

                response.setStatusCode(statusCode);

                String responseJson = response.toJSON();

                FAuthLog.debug(logTag, "ASM OpenSettings 응답 메시지: " + responseJson);

                // The shared access state is set to 164 for every outcome before the reply.
                ASMProcessor.ACCESS_AUTH_STATE = 164;

                Intent intent = new Intent();
                intent.putExtra("message", responseJson);
                // RESULT_OK is used in all cases; the outcome is the status code inside the JSON.
                processor.sendResultCallback(Activity.RESULT_OK, intent);
                break;
        }
    }
}
