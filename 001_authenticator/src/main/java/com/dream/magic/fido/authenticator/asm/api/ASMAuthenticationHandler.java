/*
 * Runs one authenticate request as a chain of numbered stages on an Android Handler, where each
 * stage posts the next one with sendEmptyMessage so the work moves one message at a time. Stage 1
 * opens transactions on both databases, parses the JSON request and loads the authenticator
 * record. Stages 5 to 7 deal with transaction content and build an encoded sign command. Stage 8
 * passes that command to Auth_Sign, and the reply sends the chain through user verification (3,
 * 4), key-handle selection (10, 11) or straight to decoding (9). The stages share their state in
 * instance fields, so message 1 must come first, and every failure check and the success path send
 * message 13, which turns statusCode into the JSON response.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.auth.AuthCore;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.common.asm.command.AuthenticateIn;
import com.dream.magic.fido.authenticator.common.asm.command.AuthenticateOut;
import com.dream.magic.fido.authenticator.common.asm.command.AuthenticateRequest;
import com.dream.magic.fido.authenticator.common.asm.command.AuthenticateResponse;
import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.asm.command.Transaction;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.etc.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Authenticate 요청 처리 핸들러.
 *
 */
public class ASMAuthenticationHandler extends Handler {

    private static final String logTag = ASMAuthenticationHandler.class.getSimpleName();

    private Context context = null;
    /**
     * Raw JSON of the authenticate request; parseRequest reads it once, in stage 1.
     */
    private String requestJson = null;
    private ASMDBHelper asmDbHelper = null;
    private AuthDBHelper authDbHelper = null;
    private ASMProcessor asmProcessor = null;

    private AuthenticateRequest authenticateRequest = null;
    private AuthenticateIn authenticateIn = null;

    private Transaction transaction = null;
    private ASMAuthenticator asmAuthenticator = null;
    /**
     * Key handles sent in the sign command; stage 7 fills them through findKeyHandles and stage 11
     * narrows them to the single entry the user picked.
     */
    private byte[][] keyHandles = null;
    /**
     * Stage 1 reads the stored token into this field, and buildSignCmd in stage 7 replaces it with
     * a newly generated token that it also saves to the ASM DB.
     */
    private byte[] uvToken = null;
    /**
     * Kept after stage 7 so stages 3 and 11 can change its extensions or key handles and encode
     * the same object again without rebuilding it.
     */
    private SignCmd signCmd = null;
    /**
     * Encoded signCmd that stage 8 sends; stages 7 and 11 write it, and buildSignCmdWithCert
     * returns it when encoding fails.
     */
    private byte[] signCmdBytes = null;
    /**
     * Raw reply that stage 9 decodes; stage 8 sets it from Auth_Sign, or stage 4 sets it from the
     * verification bundle.
     */
    private byte[] responseTlv = null;
    private SignCmdResp signCmdResp = null;
    private AuthenticateOut authenticateOut = null;
    /**
     * Result code carried to stage 13, where 0 means success; each failing check sets its own
     * value just before it sends message 13.
     */
    private short statusCode = 0;

    /**
     * Static, so it is shared across handler instances; buildSignCmd stores here the decoded data
     * of the request extension ID_KFIDO_REQ_LOCAL_OPTION, and a request without that extension
     * leaves the previous value in place.
     */
    public static byte[] localOptionData = null;

    /**
     * Becomes true when the request carries ID_KFIDO_SIGNCERT or when buildSignCmdWithCert finds a
     * stored sign certificate, and is passed to startUserVerification; no code in this class sets
     * it back to false.
     */
    private boolean signCertRequested = false;
    /**
     * Bytes read from the verification bundle key Key_Extra_Data; stage 13 adds them as
     * ID_KFIDO_EXTRA_DATA whatever the status code.
     */
    private byte[] extraData = null;

    /**
     * Static and shared; stage 1 overwrites it with the value stored for the selected
     * authenticator.
     */
    public static int userVerification = 0x0004;
    /**
     * Bytes read from the verification bundle key userRandom; stage 13 forwards them as an intent
     * extra when present.
     */
    private byte[] userRandom = null;
    
    /**
     * 생성자
     *
     * @param context 컨텍스트
     * @param requestJson authenticate 요청 메시지
     * @param asmDbHelper ASM DB 접근 Helper
     * @param authDbHelper FIDO인증모듈 DB 접근 Helper
     * @param asmProcessor ASMProcessor 핸들러
     */
    ASMAuthenticationHandler(
            Context context,
            String requestJson,
            ASMDBHelper asmDbHelper,
            AuthDBHelper authDbHelper,
            ASMProcessor asmProcessor) {

        FAuthLog.debug(logTag, "[ASMAuthenticationHandler] ========== ASMAuthenticationHandler 생성자 ===========");

        // The constructor only stores references, and all parsing and database work waits for
        // message 1.
        this.context = context;
        this.requestJson = requestJson;
        this.asmDbHelper = asmDbHelper;
        this.authDbHelper = authDbHelper;
        this.asmProcessor = asmProcessor;

        // 인증 모듈을 별도 스레드에서 생성한다.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // The AuthCore instance is constructed and then dropped, and doing this on its own
                // thread lets the constructor return without waiting for it.
                AuthCore authCore = new AuthCore( context );
            }
        });
        thread.start();
    }

    /**
     * 입력 값이 JSON 형식이 올바른지 확인한다.
     *
     * @return AuthenticateRequest JSON 객체
     */
    private AuthenticateRequest parseRequest() {
        // Any exception from fromJSON, malformed JSON included, is printed and becomes a null
        // return, which stage 1 reports as status 1.
        AuthenticateRequest authenticateRequest = null;
        try {
            authenticateRequest = AuthenticateRequest.fromJSON(this.requestJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authenticateRequest;
    }

    /**
     * SignCmd를 생성한다.
     *
     * @param finalChallenge FinalChallenge 해시 값
     * @param khAccessToken KeyHandle 접근 토큰
     * @return 생성된 바이트 배열 SignCmd
     */
    private byte[] buildSignCmd(byte[] finalChallenge, byte[] khAccessToken) {

        // A new SignCmd replaces any earlier one, and the field keeps it because stages 3 and 11
        // re-encode this same object.
        signCmd = new SignCmd();

        // Authentication Index 설정하기
        short shortValue = authenticateRequest.getAuthenticatorIndex();
        // The narrowing cast keeps only the low 8 bits of the short index, so 0x0102 would be sent
        // as 0x02; indexes up to 255 keep their bit pattern.
        byte authenticatorIndex = (byte)shortValue;
        signCmd.setAuthenticatorIndex( authenticatorIndex );

        // getBytes() with no argument uses the platform default charset, while stage 7 encodes the
        // final challenge explicitly as UTF-8.
        byte[] appId = authenticateIn.getAppID().getBytes();
        signCmd.setAppId( appId );
        signCmd.setFinalChallenge( finalChallenge );

        // KeyHandle 설정
        signCmd.setKeyHandles(keyHandles);

        // KeyHandle 접근 토큰값 설정
        signCmd.setKHAccessToken(khAccessToken);

        // Transaction 설정
        if ( transaction != null ) {
            // The request holds the transaction content as Base64URL text, and the command carries
            // the decoded bytes. Stage 5 set transaction from the first entry, and it stays null
            // when the request had no transactions.
            byte[] decodedContent = Base64URLHelper.decode(transaction.getContent());
            signCmd.setTransactionContent(decodedContent);
        }

        try {
            uvToken = CryptoHelper.generateUserVerificationToken();
        } catch (AuthException e) {
            FAuthLog.error(logTag, "사용자 검증 토큰 생성에 실패함");
            // 실패 시 null로 두고, 아래에서 토큰 설정을 건너뛴다.
            uvToken = null;
        }

        // 생성한 uvToken 값을 저장하기
        boolean res = asmDbHelper.updateUVToken( uvToken );
        // The update runs even when generation failed and uvToken is null. A false result aborts
        // with status 1 and a null command before any extension is read.
        if ( res == false ) {
            statusCode = 1;
            return null;
        }

        if( uvToken != null ) {
            // 사용자 검증 토큰이 있을 때만 설정한다.
            signCmd.setUserVerifyToken( uvToken );
        }

        // Authenticate 요청에 Extension이 있는 경우, Sign 명령의 Extension으로 복사한다.
        try {
            Extension[] exts = authenticateRequest.getExts();
            if (exts != null) {
                // Ids are matched case-insensitively; when ID_KFIDO_REQ_LOCAL_OPTION appears more
                // than once, the data of the last one stays in localOptionData.
                for (Extension ex : exts) {
                    if (ex.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")) {
                        byte[] bData = Base64URLHelper.decode(ex.getData());
                        localOptionData = bData;
                    }
                    else if (ex.getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
                        signCertRequested = true;
                    }
                }
            }

            // The request's extension array is passed on whole, including the two ids checked
            // above, and a null array stays null.
            signCmd.setExtension(exts);
            // An AuthException from encode falls through to return null, which stage 7 reports as
            // status 1.
            byte[] cmdBuffer = signCmd.encode();
            return cmdBuffer;
        } catch (AuthException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 가지고 있는 서명용 인증서 정보를 SignCmd(전자서명 명령) 의 Extension 에 추가한다.
     *
     * @return 인코딩된 SignCmd
     */
    private byte[] buildSignCmdWithCert() {

        // Must run after buildSignCmd because it reuses signCmd; stage 3 calls it each time that
        // stage runs.
        String signCertValue = lookupSignCert();

        // The extension is built before the code knows whether a certificate exists, and it is
        // used only when signCertValue is non-null.
        Extension extension = new Extension();
        extension.setId("ID_KFIDO_SIGNCERT");
        extension.setData(signCertValue);
        extension.setFail_if_unknown(false);

        try {
            if ( signCertValue != null ) {
                Extension[] exts = authenticateRequest.getExts();
                // The new array is one entry longer than the request's list, with the certificate
                // extension first and the request's extensions shifted up by one. For request
                // extensions [a, b] the result is [cert, a, b], and for none it is [cert].
                Extension[] newExt =
                        new Extension[ exts == null ? 1 : exts.length + 1 ];

                for ( int i = 0; i < newExt.length; i++ ) {
                    if ( i == 0 ) {
                        signCertRequested = true;
                        newExt[i] = extension;
                    } else {
                        newExt[i] = exts[i - 1];
                    }
                }

                // This replaces the extensions buildSignCmd set, which came from the same request
                // array, so the request extensions appear once, after the certificate.
                signCmd.setExtension(newExt);
                byte[] cmdBuffer = signCmd.encode();

                FAuthLog.debug(logTag, "Recombination SignCMD after adding SignCert CMD");

                return cmdBuffer;
            } else {
                // With no stored certificate, the command is re-encoded with the extensions
                // buildSignCmd already set.
                return signCmd.encode();
            }
        } catch (AuthException e) {
            e.printStackTrace();
        }

        // After an encoding failure, the bytes last built in stage 7 or stage 11 are returned
        // unchanged.
        return signCmdBytes;
    }

    /**
     * 첫 번째 KeyHandle 에 해당하는 서명용 인증서를 ASM DB에서 조회한다.
     *
     * @return 인증서 문자열, 없으면 null
     */
    private String lookupSignCert() {
        // Needs asmAuthenticator and authenticateIn, so it works only once stage 1 has loaded
        // both.
        String aaid = asmAuthenticator.getAAID();
        String appId = authenticateIn.getAppID();
        byte[][] keyHandles = findKeyHandles(aaid);
        if (keyHandles == null) {
            return null;
        }
        // Only the first handle is used. When the request has key IDs, this is the first ID that
        // matched; otherwise it is the first entry the DB returned.
        byte[] keyHandle = keyHandles[0].clone();
        // The handle is looked up in its Base64URL text form together with the AAID and app ID,
        // and a missing row gives null.
        String signCertValue =
                asmDbHelper.getSignCertByKeyHandle(aaid, appId, Base64URLHelper.encodeToString(keyHandle));
        return signCertValue;
    }

    /**
     * ASM DB로부터 KeyHandles 목록을 조회한다.
     *
     * @param aaid AAID 문자열
     * @return KeyHandle 바이트 배열 이차원 배열
     */
    private byte[][] findKeyHandles(String aaid) {

        byte[][] keyHandles = null;

        String appId = authenticateIn.getAppID();
        String[] keyIDs = authenticateIn.getKeyIDs();

        // The caller certificate hash and the default user ID are Base64URL-encoded to match the
        // text keys the ASM DB queries take.
        String callerCert = Base64URLHelper.encodeToString(AuthUtils.getCallerCertHash(context));
        String windowUserId = Base64URLHelper.encodeToString(AuthUtils.getDefaultUserId());

        // Find multiple Keyhandles when KeyID is not given.
        if (keyIDs == null) {
            // With no key IDs in the request, every handle stored for this AAID, app ID, caller
            // and user is returned.
            String[] strings = asmDbHelper.getKeyHandles(aaid, appId, callerCert, windowUserId);
            if (strings == null) {
                return null;
            }

            // An empty DB result leaves keyHandles null and the loop does nothing, so both a null
            // and an empty result give the caller null.
            keyHandles = strings.length == 0 ? null : new byte[strings.length][];
            for (int i = 0; i < strings.length; i++) {
                keyHandles[i] = Base64URLHelper.decode(strings[i]);
            }

        // Try to find a keyhandle that matches the given keyID
        } else {
            List<byte[]> tempKeyHandles = new ArrayList<byte[]>();
            String encodedKeyHandle;
            int keyHandleCount = 0;

            // Each key ID is looked up on its own and IDs without a match are skipped, so the
            // matches keep request order: for IDs [A, B, C] with no row for B, the result is
            // [handle A, handle C].
            for (int i = 0; i < keyIDs.length; i++) {
                encodedKeyHandle = asmDbHelper.getKeyHandle(aaid, appId, callerCert, windowUserId, keyIDs[i]);

                if (encodedKeyHandle != null) {
                    keyHandleCount++;
                    byte[] keyHandle = Base64URLHelper.decode(encodedKeyHandle);
                    tempKeyHandles.add(keyHandle);
                }
            }

            // The array is sized to the match count so toArray fills it in place, and zero matches
            // become null just below.
            keyHandles = new byte[keyHandleCount][];
            tempKeyHandles.toArray(keyHandles);

            if (keyHandles.length == 0) {
                return null;
            }
        }

        return keyHandles;
    }

    /**
     * Dispatches on msg.what to one stage, and each stage posts at most one follow-up message, so
     * the chain moves through the Looper one stage at a time.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Both transactions open before validation, so even an early failure reaches stage 13
            // with them open, and stage 13 ends them.
            case 1: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage01_Start ");

                TimeUtil.timeStart("ASM Stage01_Start");

                // 트랜잭션 시작
                authDbHelper.beginTransaction();
                asmDbHelper.beginTransaction();

                // 유효성 검사
                authenticateRequest = parseRequest();
                if (authenticateRequest == null) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // 요청 메시지 AuthenticateIn 읽기
                authenticateIn = authenticateRequest.getArgs();

                // DB에서 ASMAuthenticator 정보 읽기
                short authenticatorIndex = authenticateRequest.getAuthenticatorIndex();
                asmAuthenticator = asmDbHelper.getASMAuthenticator(authenticatorIndex);

                // No authenticator stored for the requested index ends the request with status 1.
                if (asmAuthenticator == null) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // When a sign certificate is stored for the first matching key handle, its decoded
                // bytes go to ASMGetInfoHandler through setLastUsedCert.
                String signCertValue = lookupSignCert();
                if (signCertValue != null)
                    ASMGetInfoHandler.setLastUsedCert(Base64URLHelper.decode(signCertValue));

                userVerification = asmAuthenticator.getUserVerification();

                // buildSignCmd in stage 7 replaces this stored value with a newly generated token.
                uvToken = asmDbHelper.getUVToken();

                // Stage 1 always continues at stage 5 once the request and the authenticator are
                // loaded.
                sendEmptyMessage(5);

                break;
            }
            case 2: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage02_CreateTempUVToken ");

                // Forwards to stage 5 and does nothing else.
                sendEmptyMessage(5);

                break;
            }

            // Stage 8 sends this message when Auth_Sign returns the two bytes 0x10 0x04. The
            // command is re-encoded, possibly with a sign certificate extension, and handed to
            // asmProcessor, and no message is posted here, so the chain waits for a later message.
            case 3: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage03_VerifyUser ");

                // Ends the timer that stage 8 started under its own label and starts one for this
                // stage.
                TimeUtil.timeEnd("ASM Stage08_CallAuthSign Auth_Sign process");
                TimeUtil.timeStart("ASM Stage03_VerifyUser");

                byte[] cmdBuffer = buildSignCmdWithCert();

                // 요청에 KeyID 가 있으면 첫 번째 값을 지문 별칭으로 넘긴다.
                String[] arrAlias = authenticateIn.getKeyIDs();
                if (arrAlias != null) {
                    asmProcessor.setFingerAlias( arrAlias[0] );
                }

                asmProcessor.startUserVerification(1, cmdBuffer, signCertRequested);

                break;
            }

            // Reads a result bundle with the keys below. The failure flags are checked in a fixed
            // order and the first true one decides the status, so a bundle with both usercancel
            // and fingerLock set ends with 3, not 5109.
            case 4: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification ");
                TimeUtil.timeStart("ASM Stage04_CheckUserVerification");

                Bundle b = msg.getData();

                // 사용자 검증 여부
                boolean userverification = false;

                // 사용자가 취소한 경우
                boolean usercancel = false;

                // 사용자 서명
                byte[] bundle_respTLV = null;

                // 사용자가 스크린락 비밀번호를 잘못 입력한 경우
                boolean notMatchPW = false;

                // 지문을 실패한 경우
                boolean notMatchFinger = false;

                // 지문이 등록되어 있지 않은 경우
                boolean notRegiFinger = false;

                // 인증서 미등록
                boolean mNotRegistAuth = false;

                // 사용자가 인증절차 중 지문센서에 지문을 추가/삭제 한 경우(키스토어 무효화)
                boolean fingerChange = false;

                // 지문 락 인 경우
                boolean fingerLock = false;

                // 사용자가 재등록을 요청한 경우
                boolean selectrereg = false;

                // 지문 인식이 최대 실패 회수를 초과한 경우
                boolean maxLockOver = false;

                // 최대 시도 회수 설정을 무시하는 경우
                boolean ignoreMaxLockCountSet = false;

                // 내부 에러 발생한 경우
                boolean internalerror = false;

                // KFIDO Extra Data
                extraData = b.getByteArray("Key_Extra_Data");
                // extraData and userRandom are read before any check, so stage 13 still forwards
                // them when verification failed.
                userRandom = b.getByteArray("userRandom");

                notMatchFinger = b.getBoolean("notMatchFinger");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification notMatchFinger : " + notMatchFinger);
                if (notMatchFinger) {
                    statusCode = 5000;
                    sendEmptyMessage(13);
                    return;
                }

                notMatchPW = b.getBoolean("notMatchPW");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification notMatchPW : " + notMatchPW);
                if (notMatchPW) {
                    statusCode = 5001;
                    sendEmptyMessage(13);
                    return;
                }

                notRegiFinger = b.getBoolean("notRegiFinger");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification notRegiFinger : " + notRegiFinger);
                if (notRegiFinger) {
                    statusCode = 5002;
                    sendEmptyMessage(13);
                    return;
                }

                // 인증서 미등록의 경우
                mNotRegistAuth = b.getBoolean("mNotRegistAuth");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification notRegiAuth : " + mNotRegistAuth);
                if (mNotRegistAuth) {
                    statusCode = 3007;
                    sendEmptyMessage(13);
                    return;
                }

                // 사용자 취소
                usercancel = b.getBoolean("usercancel");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification userCancel : " + usercancel);
                if (usercancel) {
                    statusCode = 3;
                    sendEmptyMessage(13);
                    return;
                }

                // 재등록 선택
                selectrereg = b.getBoolean("selectrereg");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification selectRereg : " + selectrereg);
                if (selectrereg) {
                    statusCode = 8;
                    sendEmptyMessage(13);
                    return;
                }

                // 인증키 변경
                fingerChange = b.getBoolean("fingerChange");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification fingerChanged : " + fingerChange);
                if (fingerChange) {
                    statusCode = 9;
                    sendEmptyMessage(13);
                    return;
                }

                // 지문 잠금
                fingerLock = b.getBoolean("fingerLock");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification fingerLock : " + fingerLock);
                if (fingerLock) {
                    statusCode = 5109;
                    sendEmptyMessage(13);
                    return;
                }

                // 지문 실패 회수가 최대치를 넘어섬
                maxLockOver = b.getBoolean("maxLockOver");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification maxLockCountOver : " + maxLockOver);
                if (maxLockOver) {
                    statusCode = 3014;
                    sendEmptyMessage(13);
                    return;
                }

                ignoreMaxLockCountSet = b.getBoolean("ignoreMaxLockCountSet");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification isIgnoreMaxLockCountSet : " + ignoreMaxLockCountSet);
                if (ignoreMaxLockCountSet) {
                    statusCode = 3015;
                    sendEmptyMessage(13);
                    return;
                }

                // 기타 에러
                internalerror = b.getBoolean("internalerror");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification internalError : " + internalerror);
                if (internalerror) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // 사용자 검증 결과
                userverification = b.getBoolean("userverification");
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage04_CheckUserVerification userVerificateion : " + userverification);
                // When no failure flag is set, a false userverification still ends with status 2.
                if (!userverification) {
                    statusCode = 2;
                    sendEmptyMessage(13);
                    return;
                }

                byte[] tmpUVToken = b.getByteArray("uvtoken");
                if ( tmpUVToken == null ) { FAuthLog.debug(logTag, "[ASMAuthenticateHandler] Stage04_CheckUserVerification tmpUVToken is null"); }
                else { FAuthLog.debug(logTag, "[ASMAuthenticateHandler] Stage04_CheckUserVerification tmpUVToken is set"); }

                byte[] asmUVToken = asmDbHelper.getUVToken();
                if ( asmUVToken == null ) { FAuthLog.debug(logTag, "[ASMAuthenticateHandler] Stage04_CheckUserVerification ASMDBHelper getUVToken is null"); }
                else { FAuthLog.debug(logTag, "[ASMAuthenticateHandler] Stage04_CheckUserVerification ASMDBHelper getUVToken is set"); }

                // Arrays.equals treats two nulls as equal, so a missing bundle token passes this
                // step only when the DB also holds no token; tokenVerify below then checks the
                // bundle token itself.
                if (!Arrays.equals(tmpUVToken, asmUVToken)) {
                    statusCode = 2;
                    sendEmptyMessage(13);
                    return;
                }

                Auth_Sign authSign = new Auth_Sign();
                // A second check on the token after the DB comparison; a false result also gives
                // status 2.
                boolean verified = authSign.tokenVerify( context, tmpUVToken );
                if( !verified ) {
                    statusCode = 2;
                    sendEmptyMessage(13);
                    return;
                }

                // The bundle must carry bundle_respTLV once verification has succeeded, because
                // its length is read just below.
                bundle_respTLV = b.getByteArray("bundle_respTLV");
                responseTlv = bundle_respTLV;

                // 키스토어 키페어 삭제 응답을 받은 경우 작업을 중단한다.
                if ( ( bundle_respTLV.length == 2
                    && bundle_respTLV[0] == 0x07
                    && bundle_respTLV[1] == 0x18 )
                    ) {
                    FAuthLog.debug(logTag, "[ASMAuthenticateHandler] Stage04_CheckUserVerification Remove KeyStore Keypair ");
                    FAuthLog.error(logTag, "Remove KeyStore Keypair");
                    statusCode = 2004;
                    sendEmptyMessage(13);
                    return;
                }

                // On success the bundle reply goes straight to decoding in stage 9 and skips stage
                // 8.
                sendEmptyMessage(9);

                break;
            }

            case 5: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage05_CheckTransactionContent ");

                TimeUtil.timeEnd("ASM Stage01_Start");
                TimeUtil.timeStart("ASM Stage05_CheckTransactionContent");

                // Only the first entry of the transaction array is used, and content types are
                // compared case-insensitively.
                Transaction[] transactions = authenticateIn.getTransaction();

                if (transactions == null) {
                    // With no transactions the chain goes straight to building the command in
                    // stage 7.
                    sendEmptyMessage(7);
                } else {
                    transaction = transactions[0];

                    if (transaction.getContentType().equalsIgnoreCase("text/plain")) {
                        // The decoded bytes become a String in the platform default charset before
                        // they are shown.
                        String content = new String(Base64URLHelper.decode(transaction.getContent()));
                        // No message is posted after a dialog; stage 6 expects the user's answer
                        // under the bundle key userconfirm.
                        asmProcessor.showTransactionSignatureDialog(content);

                    } else if (transaction.getContentType().equalsIgnoreCase("image/png")) {
                        byte[] content = Base64URLHelper.decode(transaction.getContent());
                        asmProcessor.showTransactionImageDialog(content);

                    } else {
                        // Any other content type ends the request with status 1.
                        statusCode = 1;
                        sendEmptyMessage(13);
                    }
                }

                break;
            }

            case 6: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage06_CheckUserConfirmTC ");

                Bundle b = msg.getData();
                // A refused transaction ends with status 3, the same code stage 4 uses for a
                // cancel, while a confirmed one goes on to stage 7.
                boolean userConfirm = b.getBoolean("userconfirm");

                if (!userConfirm) {
                    statusCode = 3;
                    sendEmptyMessage(13);
                } else {
                    sendEmptyMessage(7);
                }

                break;
            }

            case 7: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage07_GenerateSignCmd ");

                TimeUtil.timeEnd("ASM Stage05_CheckTransactionContent");
                TimeUtil.timeStart("ASM Stage07_GenerateSignCmd");

                byte[] appId = authenticateIn.getAppID().getBytes();
                byte[] keyId = asmDbHelper.getASMToken();

                byte[] userId = AuthUtils.getDefaultUserId();

                byte[] callerCert = AuthUtils.getCallerCertHash(context);
                byte[] finalChallengeHash = null;
                // sha256Concat combines four inputs into the key-handle access token: the app ID
                // bytes, the ASM token from the DB, the default user ID and the caller certificate
                // hash; a null result ends with status 1.
                byte[] khAccessToken = AuthUtils.sha256Concat( appId, keyId, userId, callerCert );

                if ( khAccessToken == null ) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // FinalChallenge 단계
                String finalChallenge = authenticateIn.getFinalChallenge();
                byte[] finalChallengeBuffer = null;

                try {
                    // UTF-8 is a charset every Java platform must support, so this conversion
                    // gives the bytes that are hashed next.
                    finalChallengeBuffer = finalChallenge.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (finalChallengeBuffer == null) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                try {
                    // The command carries the 32-byte SHA-256 hash of the challenge text, not the
                    // challenge itself.
                    finalChallengeHash = CryptoHelper.hashWithSHA256(finalChallengeBuffer);
                } catch (AuthException e) {
                    e.printStackTrace();
                }

                if (finalChallengeHash == null) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // keyHandles 찾기
                keyHandles = findKeyHandles(asmAuthenticator.getAAID());

                // Finding no usable key handle ends with status 2, unlike the status 1 this stage
                // uses for internal failures.
                if (keyHandles == null) {
                    statusCode = 2;
                    sendEmptyMessage(13);
                    return;
                }

                // buildSignCmd already sets statusCode to 1 on a DB failure, and the else branch
                // below sets the same value for any null result.
                signCmdBytes = buildSignCmd(finalChallengeHash, khAccessToken);

                if (signCmdBytes != null) {
                    sendEmptyMessage(8);
                } else {
                    statusCode = 1;
                    sendEmptyMessage(13);
                }

                break;
            }

            case 8: {
                // FIDO 인증 모듈의 Sign 함수를 호출한다. ASM 모듈에서 직접 호출한다.
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage08_CallAuthSign ");
                TimeUtil.timeEnd("ASM Stage07_GenerateSignCmd");
                TimeUtil.timeStart("ASM Stage08_CallAuthSign Auth_Sign process");

                Auth_Sign authSign = new Auth_Sign();

                try {
                    // Any exception from process ends with status 1, and so does a null reply.
                    responseTlv = authSign.process(context, signCmdBytes, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                if (responseTlv == null) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // Two-byte replies are checked before decoding. 0x10 0x04 leads to user
                // verification in stage 3, and 0x07 0x18 ends with status 2004, the only failure
                // status for which stage 13 marks the transactions successful. Any other reply is
                // decoded in stage 9.
                if ( responseTlv.length == 2
                        && responseTlv[0] == 0x10
                        && responseTlv[1] == 0x04 ) {
                    sendEmptyMessage(3);
                }
                else if ( responseTlv.length == 2
                        && responseTlv[0] == 0x07
                        && responseTlv[1] == 0x18 ) {
                    FAuthLog.error(logTag, "Remove KeyStore Keypair");
                    statusCode = 2004;
                    sendEmptyMessage(13);
                }
                else {
                    sendEmptyMessage(9);
                }

                break;
            }

            case 9: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage09_CheckSignCmdResp ");

                TimeUtil.timeEnd("ASM Stage04_CheckUserVerification");
                TimeUtil.timeStart("ASM Stage09_CheckSignCmdResp");

                try {
                    // responseTlv comes either from stage 8 or from the bundle in stage 4.
                    signCmdResp = SignCmdResp.decode(responseTlv);
                } catch (AuthException e) {
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                // statusCode 에 에러가 있는 경우
                if (signCmdResp.getStatusCode() != 0) {
                    // Maps the authenticator's own status to the response status: 0x02 becomes 2,
                    // 0x05 becomes 3, and any other nonzero value becomes 1.
                    Short returnValue = signCmdResp.getStatusCode();
                    if (returnValue == 0x02) {
                        statusCode = 2;
                    } else if (returnValue == 0x05) {
                        statusCode = 3;
                    } else {
                        statusCode = 1;
                    }
                    sendEmptyMessage(13);
                    return;
                }

                // UserNameWithKeyHandle 가 있는 경우
                if (signCmdResp.getUserNameKeyHandles() != null) {
                    // A reply that lists user names with key handles needs the user to pick one,
                    // and the command is then signed again with that single handle.
                    sendEmptyMessage(10);
                    break;
                }

                // 여기까지 왔다면 문제가 없다.
                sendEmptyMessage(12);
                break;
            }

            case 10: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage10_SelectOneKeyHandle ");

                // Shows the selection dialog and posts no message; stage 11 expects the result
                // under the bundle keys usercancel and usernameindex.
                asmProcessor.showUserNameSelectDialog(signCmdResp.getUserNameKeyHandles());

                break;
            }

            case 11: {
                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage11_CheckKeyHandleSelection ");

                Bundle b = msg.getData();
                boolean userCancel = b.getBoolean("usercancel");

                if (userCancel) {
                    statusCode = 3;
                    sendEmptyMessage(13);
                    return;
                }

                // The index must fall within keyHandles, the array sent in the last sign command,
                // and the chosen handle replaces the whole list.
                int oneKeyHandleIndex = b.getInt("usernameindex");

                byte[][] oneKeyHandleArray = new byte[1][];
                oneKeyHandleArray[0] = keyHandles[oneKeyHandleIndex];
                keyHandles = oneKeyHandleArray;

                // The same SignCmd keeps its challenge, token and extensions, so only the key
                // handle list changes before stage 8 signs again.
                signCmd.setKeyHandles(keyHandles);

                try {
                    signCmdBytes = signCmd.encode();
                } catch (AuthException e) {
                    e.printStackTrace();
                    statusCode = 1;
                    sendEmptyMessage(13);
                    return;
                }

                sendEmptyMessage(8);

                break;
            }

            case 12: {

                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage12_GenerateAuthenticateOut ");
                TimeUtil.timeEnd("ASM Stage09_CheckSignCmdResp");
                TimeUtil.timeStart("ASM Stage12_GenerateAuthenticateOut");

                // assertionScheme 은 ASM DB 인증자 정보로 설정한다.
                authenticateOut = new AuthenticateOut();
                authenticateOut.setAssertionScheme( asmAuthenticator.getAssertionscheme() );
                // The assertion TLV from the authenticator reply goes into the response as
                // Base64URL text.
                byte[] assertion = signCmdResp.getAuthAssertionTLV();

                String assertionStr = Base64URLHelper.encodeToString(assertion);
                authenticateOut.setAssertion( assertionStr );

                statusCode = 0;
                sendEmptyMessage(13);
                return;
            }

            case 13: {

                FAuthLog.debug(logTag, "[ASMAuthenticationHandler] Stage13_ReturnAuthenticateResponse ");
                TimeUtil.timeEnd("ASM Stage12_GenerateAuthenticateOut");
                TimeUtil.timeStart("ASM Stage13_ReturnAuthenticateResponse");

                AuthenticateResponse authenticateResponse = new AuthenticateResponse();
                // Response data and the signed-data extensions are added only when statusCode is
                // 0, which only stage 12 sets after authenticateOut and signCmdResp are filled.
                authenticateResponse.setStatusCode(statusCode);

                // extension 리스트
                List<Extension> extensionList = new ArrayList<Extension>();

                if ( statusCode == 0 ) {
                    authenticateResponse.setResponseData(authenticateOut);

                    // AuthenticationSignCmd Response 에 Extension 이 존재하는 경우, SignData 를 Resp 에 복사한다.
                    Extension[] respExtensions = signCmdResp.getExtension();
                    if ( respExtensions != null ) {
                        for ( int i = 0; i < respExtensions.length; i++ ) {
                            // Only these two extension ids are copied from the authenticator
                            // reply, and all others are dropped.
                            if (respExtensions[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA")) {
                                extensionList.add(respExtensions[i]);
                            } else if (respExtensions[i].getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")) {
                                extensionList.add(respExtensions[i]);
                            }
                        }
                    }

                    // Only success and status 2004 mark both transactions successful; every other
                    // status ends them without that mark.
                    authDbHelper.setTransactionSuccessful();
                    asmDbHelper.setTransactionSuccessful();

                } else if ( statusCode == 2004 ) {
                    authDbHelper.setTransactionSuccessful();
                    asmDbHelper.setTransactionSuccessful();
                }

                // Extra data is added whatever the status, so a failed verification can still
                // return it.
                if ( extraData != null ) {
                    FAuthLog.debug(logTag, ">>>> KFIDO Extra Data Setting");
                    Extension extraDataEx = new Extension();
                    extraDataEx.setId("ID_KFIDO_EXTRA_DATA");
                    extraDataEx.setData(Base64URLHelper.encodeToString(extraData));
                    extraDataEx.setFail_if_unknown(false);
                    extensionList.add(extraDataEx);
                }

                // exts stays unset when the list is empty instead of carrying an empty array.
                if ( extensionList.size() > 0 ) {
                    Extension[] arrExtensions = new Extension[extensionList.size()];
                    extensionList.toArray(arrExtensions);
                    authenticateResponse.setExts( arrExtensions );
                }

                // Each transaction is ended only if it is still open.
                if ( authDbHelper.isTransaction() ) { authDbHelper.endTransaction(); }
                if ( asmDbHelper.isTransaction() ) { asmDbHelper.endTransaction(); }

                String jsonString = authenticateResponse.toJSON();
                FAuthLog.debug(logTag, "ASM Authenticate 응답 메시지: " + jsonString);
                FAuthLog.debug(logTag, ">>>> ASM Authenticate 응답 메시지: " + jsonString);

                // 액세스 상태를 갱신한다.
                ASMProcessor.ACCESS_AUTH_STATE = 164;

                // The result always goes back with RESULT_OK, and success or failure is carried by
                // statusCode inside the JSON message.
                Intent intent = new Intent();
                intent.putExtra("message", jsonString);
                // userRandom 값이 있으면 함께 전달한다.
                if (this.userRandom != null) {
                    intent.putExtra("userRandom", this.userRandom);
                }
                asmProcessor.sendResultCallback(Activity.RESULT_OK, intent);
                break;
            }

            // Message codes outside 1 to 13 are ignored.
            default:
                break;
        }
    }
}
