/*
 * Runs one UAF-style registration as a chain of handler messages, each stage posting the next what
 * code to this same handler. The path is 1 → 2 → 5 → 3; stage 3 hands the built command to
 * ASMProcessor for user verification, and the chain resumes at 4 → 7 → 8 → 9 when a message with
 * what 4 arrives carrying the verification Bundle. Stages share state through instance fields set
 * in earlier stages (the parsed request, the command bytes, the authenticator response TLV). Any
 * failure sets statusCode and jumps straight to stage 9. Stage 9 builds the JSON RegisterResponse,
 * stores the registration and commits both database transactions only on success, and returns the
 * result through ASMProcessor.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.AuthUtils;
import com.dream.magic.fido.authenticator.auth.AuthCore;
import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.asm.command.RegisterIn;
import com.dream.magic.fido.authenticator.common.asm.command.RegisterOut;
import com.dream.magic.fido.authenticator.common.asm.command.RegisterRequest;
import com.dream.magic.fido.authenticator.common.asm.command.RegisterResponse;
import com.dream.magic.fido.authenticator.common.asm.db.ASMAuthenticator;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMRegisterInfo;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.finger.etc.SecurityStore;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dreamsecurity.etc.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one registration, because its fields hold that request's intermediate
 * state; the static fields are shared with all instances and other classes.
 */
public class ASMRegisterHandler extends Handler {

    private static final String TAG = ASMRegisterHandler.class.getSimpleName();

    private Context context;
    private ASMProcessor asmProcessor; // 결과 전달용 ASMProcessor

    // 전달받은 정보
    private String requestJson;
    /**
     * Both helpers get a transaction in stage 1 that stays open across every later stage; stage 9
     * marks them successful only when the registration record is stored.
     */
    private ASMDBHelper asmDbHelper;
    private AuthDBHelper authDbHelper;

    /**
     * Static flag, true from stage 1 until stage 9 starts, so other code can see that some
     * registration is running.
     */
    public static boolean inProgress = false;

    // 파싱된 요청 객체
    private RegisterRequest registerRequest;
    /**
     * Arguments of the parsed request; stages 5 and 9 read its AppID, username and final
     * challenge.
     */
    private RegisterIn registerIn;

    // 결과 상태 코드 및 인증기 정보
    private short statusCode;
    /**
     * Database record for the requested authenticator index; it supplies the AAID, the
     * user-verification value and the assertion scheme.
     */
    private ASMAuthenticator asmAuthenticator;

    // 생성값
    private byte[] registerCmdBytes;
    /**
     * Decoded authenticator reply; set in stage 7 and read in stages 8 and 9 for the assertion,
     * key handle, key id and extensions.
     */
    private RegisterCmdResp registerCmdResp;
    /**
     * Both values are inputs to the KHAccessToken hash in stage 5 and are saved Base64URL-encoded
     * in the registration record in stage 9.
     */
    private byte[] personaId;
    private byte[] callerId;

    // 인증기 응답 TLV
    private byte[] respTlv;

    // 결과 객체
    private RegisterOut registerOut;

    // Local Option
    public static byte[] localOption = null;

    // 인증서 요청 여부
    private boolean certificateRequested = false;

    // KFIDO 확장 데이터값
    private byte[] extraData = null;

    /**
     * Static default of 4, overwritten in stage 1 with the value from the authenticator record.
     */
    public static int userVerification = 4;

    // AttestKeyHandler Thread
    private ASMReqResAttestKeyHandler attestKeyHandler = null;

    // KFIDO UserRandom
    private byte[] userRandom = null;

    // ======================================================================================
    ASMRegisterHandler(Context context, String requestJson, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper, ASMProcessor asmProcessor) {
        // Stores the collaborators only; no stage runs until message 1 is sent to this handler.
        this.context = context;
        this.requestJson = requestJson;
        this.asmDbHelper = asmDbHelper;
        this.authDbHelper = authDbHelper;
        this.asmProcessor = asmProcessor;

        // AuthCore is constructed on a separate thread so the caller's thread is not blocked; the
        // created object is not kept.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new AuthCore(context);
            }
        });
        thread.start();
    }

    // ======================================================================================
    private byte[] buildRegisterCommand(byte[] finalChallengeHash, byte[] khAccessTokenHash) {

        // Packs the request fields and the two precomputed hashes into an authenticator register
        // command and encodes it to bytes; stage 5 treats a null return as status 1.
        RegisterCmd registerCmd = new RegisterCmd();
        // The Short index is narrowed to one byte, so values above 127 wrap (200 becomes -56); the
        // same index already selected the authenticator record in stage 1.
        registerCmd.setAuthenticatorIndex((byte) registerRequest.getAuthenticatorIndex().shortValue());
        // String.getBytes() here and for the username uses the platform default charset.
        registerCmd.setAppId(registerIn.getAppID().getBytes());
        registerCmd.setAttestationType(registerIn.getAttestationType());
        registerCmd.setFinalChallenge(finalChallengeHash);
        registerCmd.setKHAccessToken(khAccessTokenHash);
        registerCmd.setUserName(registerIn.getUsername().getBytes());
        try {
            Extension[] extensions = registerRequest.getExts();
            // All extensions are passed on to the command unchanged, including the two read here.
            // A request without extensions has none.
            if (extensions != null) for (Extension extension : extensions) {
                if (extension.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")) {
                    // Stored in the static field, so the decoded option stays readable by other
                    // classes after this handler finishes.
                    localOption = Base64URLHelper.decode(extension.getData());
                } else if (extension.getId().equalsIgnoreCase("ID_KFIDO_CERTIFICATE")) {
                    // Passed to startUserVerification in stage 3.
                    certificateRequested = true;
                }
            }
            registerCmd.setExtension(extensions);
            // An AuthException from encoding is caught below and turns into a null return.
            return registerCmd.encode();
        } catch (AuthException e) {
            e.printStackTrace();
        }

        return null;
    }

    private RegisterRequest parseRequest() {
        // Any exception, including malformed JSON, yields null, which stage 1 reports as status 1.
        try {
            return RegisterRequest.fromJSON(requestJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * what codes drive the stages in the order 1, 2, 5, 3, 4, 7, 8, 9, not in numeric order.
     * Posting each next step as a message, rather than calling it directly, makes every stage run
     * as its own message on this handler's looper.
     */
    @Override
    public void handleMessage(Message msg) {

        Bundle data = null;
        byte[] uvToken = null;

        Message resultMessage;

        switch (msg.what) {

            case 1:

                // 시작 시 databasehelper transaction만 실행해 둠
                TimeUtil.timeStart("ASM Stage1_Start");

                // Set before any check, so a failed request still passes through stage 9, which
                // clears it.
                inProgress = true;

                // Transactions open before the first database read, so everything stages 1 to 9
                // change through these helpers is committed together or not at all.
                authDbHelper.beginTransaction();
                asmDbHelper.beginTransaction();

                // RegisterRequest 생성
                registerRequest = parseRequest();

                // RegisterRequeset 검증
                if (registerRequest == null) {
                    // Status 1 is the generic error code; the only other codes set in this method
                    // are 0 for success and the specific ones in stages 4 and 7.
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    return;
                }

                // RegisterIn 생성
                registerIn = registerRequest.getArgs();

                // Short Authenticator Index
                short authenticatorIndex = registerRequest.getAuthenticatorIndex();

                // Query ASMAuthenticator Information
                asmAuthenticator = asmDbHelper.getASMAuthenticator(authenticatorIndex);

                // ASMAuthenticator 정보가 없는 경우는 RegisterRequest에서 ASMAuthenticator를 정상적으로 지정한 경우라 볼 수 없음.
                if (asmAuthenticator == null) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    return;
                }
                // Written to the static field, so it reflects the authenticator of the most recent
                // registration.
                userVerification = asmAuthenticator.getUserVerification();

                // AAID
                String aaid = asmAuthenticator.getAAID();

                // 등록을 요청한 서비스의 AppID
                String clientAppId = registerIn.getAppID();

                // AttestKeyHandler 시작
                attestKeyHandler = ASMReqResAttestKeyHandler.getInstance(context.getApplicationContext(), authDbHelper, clientAppId, aaid);
                attestKeyHandler.sendEmptyMessage(1);

                // Stage 2 only switches timers and forwards to stage 5.
                resultMessage = obtainMessage(2);
                this.sendMessage(resultMessage);

                break;

            case 2:
                TimeUtil.timeEnd("ASM Stage1_Start");
                TimeUtil.timeStart("ASM Stage2_createTempUVToken");

                resultMessage = obtainMessage(5);
                this.sendMessage(resultMessage);
                break;

            // Register 명령어 생성 후 사용자 검증 시작
            case 3:
                TimeUtil.timeEnd("ASM Stage5_GenerateRegisterCmd");
                TimeUtil.timeStart("ASM Stage3_VerifyUser");

                // No next message is posted here; stage 4 runs only when a message with what 4
                // arrives with the verification Bundle.
                asmProcessor.startUserVerification(0, registerCmdBytes, certificateRequested);
                break;

            // 사용자 검증 결과 확인
            case 4:
                TimeUtil.timeStart("ASM Stage4_CheckUserVerification");

                // Extra data is captured before the flag checks, so stage 9 returns it even when
                // verification fails.
                data = msg.getData();
                extraData = data.getByteArray("Key_Extra_Data");

                // The flags are checked in fixed order and the first true one decides the status;
                // with both usercancel and maxLockOver set, the result is 3. A missing key reads
                // as false, so an empty Bundle reaches the last check and yields status 2.
                if (data.getBoolean("notMatchFinger")) {
                    statusCode = 5000;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("notMatchPW")) {
                    statusCode = 5001;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("notRegiFinger")) {
                    statusCode = 5002;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("Key_AttestationKey")) {
                    statusCode = 5003;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("usercancel")) {
                    statusCode = 3;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("selectrereg")) {
                    statusCode = 8;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("maxLockOver")) {
                    statusCode = 3014;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("ignoreMaxLockCountSet")) {
                    statusCode = 3015;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("fingerLock")) {
                    statusCode = 5109;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (data.getBoolean("internalerror")) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }
                if (!data.getBoolean("userverification")) {
                    statusCode = 2;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                // UV Token 저장
                uvToken = data.getByteArray("uvtoken");
                // The UV token must be stored before the flow continues; a failed update ends with
                // status 1.
                if (!asmDbHelper.updateUVToken(uvToken)) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                // The authenticator's response TLV is decoded in stage 7, and userRandom is
                // attached to the result Intent in stage 9.
                respTlv = data.getByteArray("bundle_respTLV");
                userRandom = data.getByteArray("userRandom");

                resultMessage = obtainMessage(7);
                this.sendMessage(resultMessage);
                break;

            case 5:
                TimeUtil.timeEnd("ASM Stage2_createTempUVToken");
                TimeUtil.timeStart("ASM Stage5_GenerateRegisterCmd");

                // AppID
                byte[] appHash = registerIn.getAppID().getBytes();
                // ASM-TOKEN
                byte[] asmToken = asmDbHelper.getASMToken();
                // PersonaID
                personaId = AuthUtils.getDefaultUserId();

                // Caller ID
                callerId = AuthUtils.getCallerCertHash(context);

                String tmpFinalChallenge;
                byte[] tmpFinalChallengeHash;
                byte[] tmpKHAccessTokenHash;

                // AppID + ASM-TOKEN + PersonaID + CallerID 해시
                tmpKHAccessTokenHash = AuthUtils.sha256Concat(appHash, asmToken, personaId, callerId);
                if (tmpKHAccessTokenHash == null) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                // FinalChallenge 해시
                tmpFinalChallenge = registerIn.getFinalChallenge();
                // The final challenge string is hashed as UTF-8 bytes; a null digest ends the flow
                // with status 1.
                tmpFinalChallengeHash = hashSha256(tmpFinalChallenge);
                if (tmpFinalChallengeHash == null) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                // Register 명령어 생성
                this.registerCmdBytes = buildRegisterCommand(tmpFinalChallengeHash, tmpKHAccessTokenHash);

                // Register 명령어 생성 유효성 검증
                if (registerCmdBytes == null) {
                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                // Register 명령어 생성 완료
                resultMessage = obtainMessage(3);
                this.sendMessage(resultMessage);

                break;


            case 7:
                TimeUtil.timeEnd("ASM Stage4_CheckUserVerification");
                TimeUtil.timeStart("ASM Stage7_CheckRegisterCmdResp");

                // Register Command Response 상태 검증
                try {
                    // A response that cannot be decoded ends the flow with status 1.
                    registerCmdResp = RegisterCmdResp.decode(respTlv);
                } catch (AuthException e) {

                    statusCode = 1;
                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;

                }

                // Authenticator status codes map to result codes: 2 stays 2, 5 becomes 3 (the same
                // code as the usercancel flag), and any other non-zero code becomes 1.
                if (registerCmdResp.getStatusCode() != 0) {

                    if (registerCmdResp.getStatusCode() == 2) {
                        statusCode = 2;
                    } else if (registerCmdResp.getStatusCode() == 5) {
                        statusCode = 3;
                    } else {
                        statusCode = 1;
                    }

                    resultMessage = obtainMessage(9);
                    this.sendMessage(resultMessage);
                    break;
                }

                resultMessage = obtainMessage(8);
                this.sendMessage(resultMessage);

                break;
            case 8:
                TimeUtil.timeEnd("ASM Stage7_CheckRegisterCmdResp");
                TimeUtil.timeStart("ASM Stage8_GenerateRegisterOut");

                // registerOut 생성
                registerOut = new RegisterOut();
                // RegisterOut carries the scheme from the authenticator record and the
                // registration assertion TLV as Base64URL text.
                registerOut.setAssertionScheme(asmAuthenticator.getAssertionscheme());

                byte[] assertionBytes = registerCmdResp.getRegAssertionTLV();
                registerOut.setAssertion(Base64URLHelper.encodeToString(assertionBytes));

                // This is the only place that sets status 0, so stage 9's success branch runs only
                // after stages 7 and 8 pass.
                statusCode = 0;
                resultMessage = obtainMessage(9);
                this.sendMessage(resultMessage);
                break;



            // 결과 생성
            case 9:

                TimeUtil.timeEnd("ASM Stage8_GenerateRegisterOut");
                TimeUtil.timeStart("ASM Stage9_ReturnRegisterResponse");

                // Cleared at the start of stage 9, so it is false on every outcome.
                inProgress = false;

                // RegisterResponse 생성
                RegisterResponse registerResponse = new RegisterResponse();
                registerResponse.setStatusCode(statusCode);

                // Collects only the extensions chosen below; extensions not named there never
                // reach the response.
                List<Extension> exts = new ArrayList<Extension>();

                // AttestKeyHandler 통신 종료
                if (attestKeyHandler != null) attestKeyHandler.httpShutDown();

                if (statusCode == 0) {
                    registerResponse.setResponseData(registerOut);

                    // Assertion
                    Extension[] assertionExts = registerCmdResp.getExtension();

                    String skc = null;
                    String kmCert = null;

                    if (assertionExts != null) {
                        for (int i = 0; i < assertionExts.length; i++) {
                            if (assertionExts[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA")) {
                                exts.add(assertionExts[i]);
                            } else if (assertionExts[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
                                skc = assertionExts[i].getData();
                            } else if (assertionExts[i].getId().equalsIgnoreCase("ID_KFIDO_KMCERT")) {
                                kmCert = assertionExts[i].getData();
                            } else if (assertionExts[i].getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA")) {
                                exts.add(assertionExts[i]);
                            }
                        }
                    }

                    // The registration record ties the new key handle and key id to the AAID,
                    // AppID, caller and persona used to build the KHAccessToken.
                    ASMRegisterInfo asmRegisterInfo = new ASMRegisterInfo();
                    asmRegisterInfo.setAAID(asmAuthenticator.getAAID());
                    asmRegisterInfo.setAppId(registerIn.getAppID());
                    asmRegisterInfo.setCallerId(Base64URLHelper.encodeToString(callerId));
                    asmRegisterInfo.setCurrentTimeStamp(System.currentTimeMillis());
                    asmRegisterInfo.setKeyHandle(Base64URLHelper.encodeToString(registerCmdResp.getKeyHandle()));
                    asmRegisterInfo.setKeyId(Base64URLHelper.encodeToString(registerCmdResp.getRegAssertion().getKeyId()));
                    // 등록정보에 사용자 정보를 기록한다.
                    asmRegisterInfo.setPersonaId(Base64URLHelper.encodeToString(personaId));

                    // The KM certificate is stored only when a signing certificate is also
                    // present.
                    if ( skc != null ) {
                        asmRegisterInfo.setSignCert(skc);
                        if ( kmCert != null ) {
                            asmRegisterInfo.setKmCert(kmCert);
                        }
                    }

                    // 등록정보를 디비에 저장한다.
                    if (!asmDbHelper.insertRegisterInfo(asmRegisterInfo)) {
                        statusCode = 1;
                        resultMessage = obtainMessage(9);
                        this.sendMessage(resultMessage);
                        break;
                    }

                    // Both transactions are marked successful only after the record insert
                    // succeeds, so the UV token update and the record are committed together.
                    authDbHelper.setTransactionSuccessful();
                    asmDbHelper.setTransactionSuccessful();

                    // The new key id is recorded through SecurityStore only after a successful
                    // commit mark.
                    SecurityStore store = new SecurityStore(context.getApplicationContext());
                    store.setFingerPrintState(asmRegisterInfo.getKeyId());
                }

                // KFIDO Extra Data 설정
                if ( extraData != null ) {
                    FAuthLog.debug(TAG, ">>>> KFIDO Extra Data Setting");
                    Extension extraExtension = new Extension();
                    extraExtension.setId("ID_KFIDO_EXTRA_DATA");
                    extraExtension.setData(Base64URLHelper.encodeToString(extraData));
                    extraExtension.setFail_if_unknown(false);
                    exts.add(extraExtension);
                }

                // The response gets an exts array only when at least one extension was collected.
                if (exts.size() > 0) {
                    Extension[] extensions = new Extension[exts.size()];
                    exts.toArray(extensions);

                    registerResponse.setExts(extensions);
                }

                // Ends each transaction only if one is open, so the guard also covers a second
                // pass through stage 9.
                if (authDbHelper.isTransaction()) authDbHelper.endTransaction();
                if (asmDbHelper.isTransaction()) asmDbHelper.endTransaction();

                // Json 형태로 생성
                String response = registerResponse.toJSON();
                FAuthLog.debug(TAG, "ASM Register 응답 메시지: " + response);

                // Set to 164 on every completion, before the result is handed back.
                ASMProcessor.ACCESS_AUTH_STATE = 164;

                Intent result = new Intent();
                result.putExtra("message", response);

                // Present only when stage 4 stored a userRandom; failures before that stage omit
                // it.
                if ( userRandom != null )
                    result.putExtra("userRandom", userRandom);

                // Always RESULT_OK; success or failure is carried by the statusCode inside the
                // JSON message.
                asmProcessor.sendResultCallback(Activity.RESULT_OK, result);

        }
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes, or null if hashing throws AuthException;
     * UTF-8 is always supported by Java, so the encoding catch should never run.
     */
    private static byte[] hashSha256(String message) {
        byte[] digest = null;

        try {
            digest = CryptoHelper.hashWithSHA256(message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (AuthException e) {
            return null;
        }

        return digest;
    }
}
