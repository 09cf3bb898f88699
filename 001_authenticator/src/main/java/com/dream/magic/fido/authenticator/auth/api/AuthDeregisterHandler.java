package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.db.KeyInfo;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.util.ByteHelper;

import java.util.Arrays;

/**
 * Handles the authenticator Deregister command. Every outcome comes back as a byte array, and
 * failures become status responses instead of exceptions.
 */
public class AuthDeregisterHandler {

    private static final String TAG = AuthDeregisterHandler.class.getSimpleName();


    /**
     * Encodes a DeregisterCmdResp that carries only the given status code. Returns null if
     * encoding fails, and callers return that null as is.
     */
    private static byte[] createStatusResponse(short statusCode) {
        DeregisterCmdResp resp = new DeregisterCmdResp();
        resp.setStatusCode(statusCode);
        try {
            return resp.encode();
        } catch (AuthException e) {
            return null;
        }
    }

    /**
     * Deregister 명령을 처리하는 메서드
     *
     * @param ctx   컨텍스트
     * @param inBuf Deregister 명령을 담은 요청 메시지
     * @return KeyID가 {0x07, 0x02}이면 KeyID를 그대로 리턴하고, 그 외에는 상태 코드를 담은 응답메시지 리턴
     */
    public static byte[] deregister(Context ctx, byte[] inBuf) {
        FAuthLog.debug(TAG, "Auth_Deregister 요청 메시지: " + ByteHelper.byteArrayToHexString(inBuf));

        // STEP 1. inBuf를 DeregisterCmd 객체로 디코딩한다.
        DeregisterCmd deregCmd;
        try {
            deregCmd = DeregisterCmd.parse(inBuf);
        } catch (AuthException e) {
            byte[] outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(명령어 디코딩이 실패하였음): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 2. 명령어에 기재된 AuthenticatorIndex로 인증장치 정보를 DB에서 얻는다.
        AuthDBHelper dbHandler = AuthDBHelper.getInstance(ctx);
        Authenticator authenticator = dbHandler.getAuthenticator(deregCmd.getAuthenticatorIndex());

        // STEP 2-1. DB에서 얻은 인증장치가 null이면 에러(0x01) 응답메시지를 생성하여 리턴한다.
        if (authenticator == null) {
            byte[] outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(" + deregCmd.getAuthenticatorIndex() + "인증장치가 존재하지 않음): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 2-2. 인증장치의 AAID로 KeyID인증정보를 단말 DB에서 얻는다.
        KeyInfo keyInfo = dbHandler.getKeyInfo(authenticator.getAAID(), deregCmd.getKeyId());

        // STEP 3. KeyInfo를 확인한다.
        // KeyInfo가 null일 때
        if (keyInfo == null) {
            byte[] outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(KeyInfo가 null임): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }
        // KeyID가 {0x07, 0x02}라면 KeyID를 그대로 리턴한다.
        if ((keyInfo.getKeyId().length == 2) && (keyInfo.getKeyId()[0] == 0x07) && (keyInfo.getKeyId()[1] == 0x02)) {
            FAuthLog.debug(TAG, "데이터에 해당 KeyID가 없다고 전달 받기 때문에 ASM에 KeyID가 없다고 전달");
            return keyInfo.getKeyId();
        }

        // STEP 3-1. DeregisterCmd의 KHAccessToken이 KeyInfo의 KHAccessToken과 다르면,
        // 접근 거부(0x02) 응답메시지를 생성하여 리턴한다.
        if (!Arrays.equals(deregCmd.getKHAccessToken(), keyInfo.getkHAccessToken())) {
            byte[] outBuf = createStatusResponse((short) 2);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(명령어의 KHAccessToken이 KeyInfo의 KHAccessToken과 동일하지 않음): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 4. KeyID와 일치하는 KeyInfo를 찾아서 삭제한다.
        // 삭제 실패시엔 에러(0x01) 응답메시지를 생성하여 리턴한다.
        if (!dbHandler.deleteKeyInfo(authenticator.getAAID(), deregCmd.getKeyId())) {
            byte[] outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(KeyInfo 삭제에 실패함): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 5. DeregisterCmdResp 객체를 생성한다.
        // statusCode를 SUCCESS(0x00)로 설정한다.
        DeregisterCmdResp deregCmdResp = new DeregisterCmdResp();
        deregCmdResp.setStatusCode((short) 0);

        // STEP 6. Deregister 응답 메시지를 생성한다. (DeregisterCmdResp 객체를 인코딩한다.)
        // 인코딩에 실패 시엔 에러(0x01) 응답메시지를 생성하여 리턴한다.
        byte[] outBuf;
        try {
            // If encoding fails here, the key is already deleted but the caller receives status
            // 0x01.
            outBuf = deregCmdResp.encode();
        } catch (AuthException e) {
            outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_Deregister 응답 메시지(응답 메시지 생성에 실패함): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        FAuthLog.debug(TAG, "Auth_Deregister 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(outBuf));
        return outBuf;
    }
}
