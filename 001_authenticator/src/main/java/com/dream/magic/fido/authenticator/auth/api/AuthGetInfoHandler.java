/*
 * Handles the Auth_GetInfo command: it checks the request, then builds one AuthenticatorInfo2
 * entry per authenticator stored in the device DB and encodes them into a GetInfoCmdResp with API
 * version 0x01 and status 0x00. buildAuthenticatorList copies each DB Authenticator's fields,
 * derives the attestation type list from two flags, and attaches PNG headers with their palette
 * entries from two further DB lookups. Any failure to validate or encode the response falls back
 * to encodeGetInfoResponse, which encodes a bare status 0x01 response. DB access goes through the
 * shared AuthDBHelper singleton for the given Context.
 */
package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.command.AuthenticatorInfo2;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmd;
import com.dream.magic.fido.authenticator.common.auth.command.GetInfoCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.PaletteEntry;
import com.dream.magic.fido.authenticator.common.auth.command.PngHeader;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.db.PaletteRecord;
import com.dream.magic.fido.authenticator.common.auth.db.PngRecord;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthConst;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;

/**
 * Auth_GetInfo 프로토콜 메시지를 생성하는 클래스이다.
 */
public class AuthGetInfoHandler {

    private static final String TAG = AuthGetInfoHandler.class.getSimpleName();


    /**
     * Returns null when the DB reports no authenticators; otherwise the array has exactly one
     * entry per DB authenticator, in the DB's order. PNG or palette lookup errors are logged and
     * skipped, so one authenticator's missing images never drops it from the list.
     */
    private static AuthenticatorInfo2[] buildAuthenticatorList(Context ctx) {

        // DB를 확인하여 단말에 설치된 인증장치 리스트를 얻는다.
        AuthDBHelper dbHandler = AuthDBHelper.getInstance(ctx);
        // The null check below is the only "none installed" test; an empty array from the DB would
        // pass it and yield an empty list.
        Authenticator[] authenticators = dbHandler.getAllAuthenticators();

        // 인증장치가 하나라도 존재하지 않으면 null을 리턴한다.
        if (authenticators == null) {
            FAuthLog.error(TAG, "인증장치가 하나도 설치되어 있지 않음");
            return null;
        }

        // 인증장치가 하나라도 존재하면 Auth_GetInfo 응답메시지로 사용되는 AuthenticatorInfo2 객체를 리스트에 저장하고, 이를 리턴한다.
        AuthenticatorInfo2[] authenticatorInfoList = new AuthenticatorInfo2[authenticators.length];
        for (int i = 0; i < authenticators.length; i++) {
            authenticatorInfoList[i] = new AuthenticatorInfo2();
            authenticatorInfoList[i].setAuthenticatorIndex(authenticators[i].getAuthenticatorIndex());
            authenticatorInfoList[i].setAaid(authenticators[i].getAAID());
            authenticatorInfoList[i].setAuthenticatorType(authenticators[i].getAuthenticatorType());
            authenticatorInfoList[i].setMaxKeyHandles(authenticators[i].getMaxKeyHandles());
            authenticatorInfoList[i].setUserVerification(authenticators[i].getUserVerification());
            authenticatorInfoList[i].setKeyProtection(authenticators[i].getKeyProtection());
            authenticatorInfoList[i].setMatcherProtection(authenticators[i].getMatcherProtection());
            authenticatorInfoList[i].setTransactionConfirmationDisplay(authenticators[i].getTCDisplay());
            authenticatorInfoList[i].setAuthenticationAlg(authenticators[i].getAuthenticationAlg());
            authenticatorInfoList[i].setDisplayContentType(authenticators[i].getContentType());

            // Every entry gets the same fixed assertion scheme, whatever the DB row holds.
            authenticatorInfoList[i].setAssertionScheme(AuthConst.Assertion_Scheme);
            Short[] attestationType = null;
            boolean attFullSupport = authenticators[i].isAttestationFull();
            boolean attSurrogateSupport = authenticators[i].isAttestationSurrogate();

            // Example: full=true and surrogate=true gives {Basic_Full, Basic_Surrogate};
            // full=false and surrogate=true gives {Basic_Surrogate}. When both flags are false, no
            // branch runs and setAttestationType is never called for that entry.
            if (attFullSupport && attSurrogateSupport) {
                attestationType = new Short[]{Registry.Tag_Attestation_Basic_Full, Registry.Tag_Attestation_Basic_Surrogate};
                authenticatorInfoList[i].setAttestationType(attestationType);
            } else if (attFullSupport) {
                attestationType = new Short[]{Registry.Tag_Attestation_Basic_Full};
                authenticatorInfoList[i].setAttestationType(attestationType);
            } else if (attSurrogateSupport) {
                attestationType = new Short[]{Registry.Tag_Attestation_Basic_Surrogate};
                authenticatorInfoList[i].setAttestationType(attestationType);
            }


            // PNG 이미지 정보를 얻는다.
            PngRecord[] png = null;
            // A lookup exception leaves png null, so this entry simply gets no display PNG
            // characteristics.
            try {
                png = dbHandler.getPNGs(authenticatorInfoList[i].getAaid());
            } catch (AuthException e) {
                FAuthLog.error(TAG, "PNG 조회 명령 실행 중 에러가 발생함");
            }
            if (png != null) {
                PngHeader[] pngHeaderArr = new PngHeader[png.length];
                // Each PngRecord becomes one PngHeader with the same width, height, bit depth,
                // colour type, compression, filter and interlace values.
                for (int k = 0; k < png.length; k++) {
                    pngHeaderArr[k] = new PngHeader();
                    pngHeaderArr[k].setWidth(png[k].getWidth());
                    pngHeaderArr[k].setHeight(png[k].getHeight());
                    pngHeaderArr[k].setBitDepth(png[k].getBitDepth());
                    pngHeaderArr[k].setColorType(png[k].getColorType());
                    pngHeaderArr[k].setCompression(png[k].getCompression());
                    pngHeaderArr[k].setFilter(png[k].getFilter());
                    pngHeaderArr[k].setInterlace(png[k].getInterlace());

                    // 팔레트 정보를 얻는다.
                    PaletteRecord[] pallette = null;
                    try {
                        // Palettes are looked up by the PNG record's own AAID and sequence number,
                        // so each header only gets the palette rows of its own image.
                        pallette = dbHandler.getPallettes(png[k].getAaid(), png[k].getSeq());
                    } catch (AuthException e) {
                        FAuthLog.error(TAG, "Pallette 조회 명령 실행 중 에러가 발생함");
                    }
                    // When the palette lookup fails or returns null, setPlte is skipped and the
                    // header is sent without a palette.
                    if (pallette != null) {
                        PaletteEntry[] paletteEntryArr = new PaletteEntry[pallette.length];
                        for (int l = 0; l < pallette.length; l++) {
                            paletteEntryArr[l] = new PaletteEntry();
                            paletteEntryArr[l].setRed(pallette[l].getRed());
                            paletteEntryArr[l].setGreen(pallette[l].getGreen());
                            paletteEntryArr[l].setBlue(pallette[l].getBlue());
                        }
                        pngHeaderArr[k].setPlte(paletteEntryArr);
                    }
                }
                // Only set when the PNG lookup returned an array; an empty array still sets an
                // empty header list.
                authenticatorInfoList[i].setDisplayPngCharacteristics(pngHeaderArr);
            }
        }
        return authenticatorInfoList;
    }


    /**
     * Always encodes status 0x01 with no other fields; returns null if even that encoding fails,
     * so callers may return and log a null buffer.
     */
    private static byte[] encodeGetInfoResponse() {
        byte[] outBuf = null;
        GetInfoCmdResp getInfoCmdResp = new GetInfoCmdResp();
        getInfoCmdResp.setStatusCode((short) 1);
        try {
            outBuf = getInfoCmdResp.encode();
        } catch (AuthException e) {
            FAuthLog.error(TAG, "정보조회 에러 응답 객체 인코딩에 실패함");
        }
        return outBuf;
    }

    /**
     * Auth_GetInfo 명령을 처리하는 메서드
     *
     * @param ctx   컨텍스트
     * @param inBuf Auth_GetInfo 명령을 담은 요청 메시지
     * @return API 버전 및 인증장치 정보를 담은 응답메시지 리턴
     */
    public static byte[] getInfo(Context ctx, byte[] inBuf) {
        FAuthLog.debug(TAG, "Auth_GetInfo 요청 메시지: " + ByteHelper.byteArrayToHexString(inBuf));

        // STEP 1. Auth_GetInfo 요청 메시지의 유효성을 검사한다.
        byte[] outBuf;
        // Created before validation but used only on the success path; the error paths build their
        // own response.
        GetInfoCmdResp getInfoCmdResp = new GetInfoCmdResp();
        try {
            // isValid signals an invalid request only by throwing AuthException; it has no return
            // value to check.
            GetInfoCmd.isValid(inBuf);
        } catch (AuthException e) {
            outBuf = encodeGetInfoResponse();
            FAuthLog.error(TAG, "Auth_GetInfo 요청 메시지(유효한 명령어가 아닙니다): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        // STEP 2. apiVersion을 설정한다.
        // 본 API의 버전은 0x01이므로 apiVersion을 0x01로 설정한다.
        getInfoCmdResp.setApiVersion((byte) 0x01);

        // STEP 3. 인증장치 리스트를 구축하여 이를 응답객체에 설정한다.
        // 인증장치가 하나도 존재하지 않으면 null이 설정된다.
        AuthenticatorInfo2[] authenticatorInfoList = AuthGetInfoHandler.buildAuthenticatorList(ctx);
        // A null list (no authenticators) is still sent with status 0x00, so "none installed" is
        // reported as success.
        getInfoCmdResp.setAuthenticatorInfos(authenticatorInfoList);

        // STEP 4. statusCode를 SUCCESS(0x00)로 설정한다.
        getInfoCmdResp.setStatusCode((short) 0);

        // STEP 5. 정보 조회 응답메시지(GetInfoCmdResp 객체)를 인코딩해서 응답메시지를 생성한다.
        // 인코딩에 실패 시엔 에러 응답객체를 인코딩해서 리턴한다.
        try {
            outBuf = getInfoCmdResp.encode();
        } catch (AuthException e) {
            // Falls back to the status 0x01 response, which can itself be null if its encoding
            // fails.
            outBuf = encodeGetInfoResponse();
            FAuthLog.error(TAG, "Auth_GetInfo 요청 메시지(정보조회 응답 객체 인코딩에 실패함): " + ByteHelper.byteArrayToHexString(outBuf));
            return outBuf;
        }

        FAuthLog.debug(TAG, "Auth_GetInfo 응답 메시지(성공): " + ByteHelper.byteArrayToHexString(outBuf));
        return outBuf;
    }
}
