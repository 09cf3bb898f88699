/*
 * Runs a UAF deregistration through the ASM as a chain of messages 1 to 5, with each step posting
 * the next with sendEmptyMessage. Step 1 opens transactions on both databases, parses the request
 * and looks up the authenticator; step 2 derives the key handle access token and encodes a
 * DeregisterCmd; step 3 sends the command to the local authenticator. Step 4 checks the reply and
 * deletes the ASM registration row. Step 5 commits only on status 0, ends both transactions and
 * returns a DeregisterResponse JSON. Each failure path jumps to step 5 with statusCode set, so the
 * transactions opened in step 1 are ended there.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.common.asm.command.DeregisterIn;
import com.dream.magic.fido.authenticator.common.asm.command.DeregisterRequest;
import com.dream.magic.fido.authenticator.common.asm.command.DeregisterResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.authenticator.auth.api.AuthDeregisterHandler;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

public class DeregisterHandler extends Handler
{
    private static final String logTag = DeregisterHandler.class.getSimpleName();

    private Context context = null;
    private ASMProcessor processor = null;

    private String requestJson = null;
    private ASMDBHelper asmDb = null;
    private AuthDBHelper authDb = null;

    /**
     * Set in step 1 together with args and read by steps 2 to 4.
     */
    private DeregisterRequest request = null;
    private DeregisterIn args = null;
    private ASMAuthenticator authenticator = null;

    /**
     * Encoded DeregisterCmd from step 2, sent to the authenticator in step 3.
     */
    private byte[] deregisterData = null;
    /**
     * Raw reply from step 3; step 4 parses it, and a two-byte reply of 7, 2 is handled in step 3
     * instead.
     */
    private byte[] authResult = null;

    private DeregisterCmdResp authResponse = null;
    /**
     * Read by step 5: 0 lets both transactions be marked successful, while any other value leaves
     * them unmarked.
     */
    private short statusCode = 0;


    DeregisterHandler(Context context, String requestJson, ASMDBHelper asmDb,
                             AuthDBHelper authDb, ASMProcessor processor)
    {
        this.requestJson = requestJson;
        this.asmDb = asmDb;
        this.authDb = authDb;
        this.processor = processor;
        this.context = context;
    }

    /**
     * Builds the command from the parsed request. The authenticator index is cast to a byte (an
     * index of 300 would become 44), the app ID is sent as its bytes and the key ID is
     * Base64URL-decoded. Returns null when encoding fails, and step 2 reports that as status 1.
     */
    private byte[] buildAuthCommand( byte []khAccessToken )
    {
        DeregisterCmd cmd = new DeregisterCmd();
        cmd.setAuthenticatorIndex((byte) request.getAuthenticatorIndex().shortValue());
        cmd.setAppId(args.getAppID().getBytes());
        cmd.setKeyId(Base64URLHelper.decode(args.getKeyID()));
        cmd.setKHAccessToken(khAccessToken);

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
     * Returns null for any parse failure instead of throwing, and step 1 turns that into status 1.
     */
    private DeregisterRequest parseRequest()
    {
        try
        {
            return DeregisterRequest.fromJSON(requestJson);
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
            // start: parse the request and look up the authenticator
            case 1:
                // The transactions are opened before any check, so step 5 can end them on each
                // failure path, including a parse failure.
                authDb.beginTransaction();
                asmDb.beginTransaction();
                //asm파서
                request = parseRequest();

                if( request == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(5);
                    return;
                }

                args = request.getArgs();

                short authIndex = request.getAuthenticatorIndex();

                // If no authenticator is stored for the requested index, the request ends with
                // status 1.
                authenticator = asmDb.getASMAuthenticator(authIndex);
                if( asmDb.getASMAuthenticator(authIndex) == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(5);
                    return;
                }

                // The signing certificate stored for this AAID, app ID and key ID is handed to
                // ASMGetInfoHandler as the last used one. When none is stored, nothing changes and
                // deregistration continues.
                String signCert = asmDb.getSignCertByKeyId(authenticator.getAAID(), args.getAppID(), args.getKeyID());
                if( signCert != null )
                    ASMGetInfoHandler.setLastUsedCert(Base64URLHelper.decode(signCert));

                sendEmptyMessage(2);
                break;

            // build the authenticator command
            case 2:
                //hash(appID, asmToken, userID, callerHash)
                //userID = 기본값

                byte [] appId = args.getAppID().getBytes();
                byte [] asmToken = asmDb.getASMToken();
                byte [] userID = AuthUtils.getDefaultUserId();
                byte [] callerHash = AuthUtils.getCallerCertHash(context);

                byte [] khAccessToken = AuthUtils.sha256Concat(appId, asmToken, userID, callerHash);

                // A null token ends with status 2, while a command that fails to encode ends with
                // status 1.
                if( khAccessToken == null )
                {
                    statusCode = 2;
                    sendEmptyMessage(5);
                    break;
                }

                deregisterData = buildAuthCommand(khAccessToken);
                if( deregisterData == null )
                {
                    statusCode = 1;
                    sendEmptyMessage(5);
                    break;
                }
                sendEmptyMessage(3);
                break;

            // send the command to the authenticator
            case 3:
                new AuthDeregisterHandler();
                //FIDO
                authResult = AuthDeregisterHandler.deregister(context, deregisterData);
                //Authenticator config file read fail.
                if( authResult == null )
                {
                    // A null reply is not finished here; it goes to step 4 to be parsed like any
                    // other reply.
                    sendEmptyMessage(4);
                    break;
                }

                else if( authResult.length == 2 &&
                    authResult[0] == 7 &&
                    authResult[1] == 2 )
                {
                    // A two-byte reply of 7, 2 counts as success without being parsed. Step 4 is
                    // skipped, so the ASM registration row is deleted here; if that fails, status 1
                    // makes step 5 roll back both databases.
                    FAuthLog.debug(logTag, "해당 KeyID가 기존부터 없기 때문에 내부적으로 성공 처리");
                    statusCode = asmDb.deleteASMRegisterInfo(args.getAppID(), args.getKeyID()) ?
                            (short) 0 : (short) 1;
                    sendEmptyMessage(5);
                    break;
                }
                else
                {
                    sendEmptyMessage(4);
                    break;
                }

            // evaluate the authenticator response
            case 4:
                try
                {
                    authResponse = DeregisterCmdResp.parse(authResult);
                }
                catch( AuthException e )
                {
                    e.printStackTrace();
                    statusCode = 1;
                    sendEmptyMessage(5);
                    break;
                }
                // Authenticator status 2 is passed on unchanged, and every other nonzero status
                // becomes 1; for example, 5 becomes 1.
                if( authResponse.getStatusCode().shortValue() != 0 )
                {
                    statusCode = (authResponse.getStatusCode().shortValue() == 2) ?
                            (short) 2 : (short) 1;
                    sendEmptyMessage(5);
                    break;
                }

                // The ASM registration row is deleted only after the authenticator reported 0. A
                // failed delete sets status 1, so neither transaction is marked successful.
                if( !asmDb.deleteASMRegisterInfo(args.getAppID(), args.getKeyID()) )
                {
                    statusCode = 1;
                    sendEmptyMessage(5);
                    break;
                }

                statusCode = 0;
                sendEmptyMessage(5);
                break;

            // finish: commit or roll back and return the response
            case 5:
                //자원 정리
                DeregisterResponse response =
                        new DeregisterResponse();

                response.setStatusCode(statusCode);

                //모든 정보 DB에서 반영
                if( statusCode == 0 )
                {
                    authDb.setTransactionSuccessful();
                    asmDb.setTransactionSuccessful();
                }

                // The isTransaction checks ensure endTransaction is called only on a helper that
                // reports an open transaction.
                if( authDb.isTransaction() )
                    authDb.endTransaction();

                if( asmDb.isTransaction() )
                    asmDb.endTransaction();

                String responseJson = response.toJSON();

                FAuthLog.debug(logTag, "ASM Deregister 응답 메시지: " + responseJson);

                // The shared access state is set to 164 before the reply, for success and failure
                // alike.
                ASMProcessor.ACCESS_AUTH_STATE = 164;

                Intent intent = new Intent();
                // The response JSON travels under the "message" extra with RESULT_OK in all cases;
                // the outcome is the status code inside the JSON.
                intent.putExtra("message", responseJson);
                processor.sendResultCallback(Activity.RESULT_OK, intent);
                break;
        }
    }
}
