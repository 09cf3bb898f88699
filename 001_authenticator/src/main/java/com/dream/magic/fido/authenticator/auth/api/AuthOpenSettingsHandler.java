package com.dream.magic.fido.authenticator.auth.api;

import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmd;
import com.dream.magic.fido.authenticator.common.auth.command.OpenSettingsCmdResp;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.util.ByteHelper;

/**
 * Auth_OpenSettings 프로토콜 메시지를 생성하는 클래스이다.
 */
public class AuthOpenSettingsHandler {

    private static final String TAG = AuthOpenSettingsHandler.class.getSimpleName();


    /**
     * Encodes an OpenSettingsCmdResp holding only the status code. Returns null if that encoding
     * fails.
     */
    private static byte[] createStatusResponse(short statusCode) {
        OpenSettingsCmdResp resp = new OpenSettingsCmdResp();
        resp.setStatusCode(statusCode);
        try {
            return resp.encode();
        } catch (AuthException e) {
            return null;
        }
    }

    /**
     * Auth_OpenSettings 명령을 처리하는 메서드
     *
     * @param inBuf Auth_OpenSettings 명령을 담은 요청 메시지
     * @return 상태 코드가 지원하지 않음(0x06)으로 설정된 응답메시지 리턴
     */
    public static byte[] openSettings(byte[] inBuf) {
        FAuthLog.debug(TAG, "Auth_OpenSettings 요청 메시지: " + ByteHelper.byteArrayToHexString(inBuf));

        // STEP 1. Auth_OpenSettings 요청 메시지를 디코딩한다.
        try {
            // The decoded command is discarded. Only whether decoding throws matters.
            OpenSettingsCmd.decode(inBuf);
        } catch (AuthException e) {
            byte[] outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_OpenSettings 응답 메시지(명령어 디코딩이 실패하였음): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 2. Auth_OpenSettings 응답 메시지를 생성한다.
        // 응답객체에는 status를 지원하지 않음(0x06)으로 설정하고,
        // 응답객체를 인코딩하여 응답메시지를 생성한다.
        // 응답객체의 인코딩 실패 시엔 에러(0x01) 응답메시지를 생성하여 리턴한다.
        OpenSettingsCmdResp resp = new OpenSettingsCmdResp();
        resp.setStatusCode((short) 6);
        byte[] outBuf = null;
        try {
            outBuf = resp.encode();
        } catch (AuthException e) {
            outBuf = createStatusResponse((short) 1);
            FAuthLog.error(TAG, "Auth_OpenSettings 응답 메시지(응답 메시지 생성에 실패함): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        FAuthLog.debug(TAG, "Auth_OpenSettings 응답 메시지(지원하지 않음): " + ByteHelper.byteArrayToHexString(outBuf));
        return outBuf;
    }
}
