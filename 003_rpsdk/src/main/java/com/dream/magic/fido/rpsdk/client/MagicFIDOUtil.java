/*
 * Wraps CommonFunc for checking, resetting and changing on-device user verification, for pushing
 * UI and policy settings, and for asking a server about registered devices through HttpHelper.
 * LOCAL_AUTH_TYPE values are mapped to MAGIC_FIDO_TYPE codes before they reach CommonFunc.
 * isAvailableFIDO checks one type and stores its state in that type's field. getLocalVerifyState
 * reruns that check and then reads the field, so it reports the state just checked. When the
 * platform gate fails, reset and change report the failure through the caller's FIDOCallbackResult
 * instead of throwing.
 */
package com.dream.magic.fido.rpsdk.client;

import android.content.Context;

import com.dream.magic.fido.rpsdk.callback.FIDOCallbackResult;
import com.dream.magic.fido.rpsdk.https.HttpHelper;
import com.dream.magic.fido.rpsdk.https.RegCheckCallback;
import com.dream.magic.fido.rpsdk.util.MAGIC_FIDO_TYPE;
import com.dream.magic.fido.rpsdk.util.SdkVersion;
import com.dream.magic.fido.uaf.util.SSLEnableFlag;

import java.util.Hashtable;

public class MagicFIDOUtil {

    /**
     * Passed to every CommonFunc and ResourceStrings call below, so a null context makes those
     * calls fail.
     */
    private Context context = null;
    private ResourceStrings resourceStrings = null;
    /**
     * Per-type result of the last CommonFunc.checkLocalAuth. isAvailableFIDO writes it and
     * getLocalVerifyState reads it; -1 means the type has not been checked yet on this instance.
     */
    private int fingerprintState = -1;
    private int patternState = -1;
    private int pacodeState = -1;
    private boolean isReady = false;
    /**
     * Each value is the exact key string, and the first letter's case differs between keys
     * ("keyLineWidth" vs "KeyLineColor"), so lookups must use these constants rather than retyped
     * names.
     */
    public static final String  KEY_RETRY_COUNT_TO_LOCK     = "KeyRetryCountToLock";
    public static final String  KEY_LOCK_TIME               = "KeyLockTime";                // 인증 실패 후 Local 인증 화면 멈춤시간
    public static final String  KEY_MIN_LENGTH              = "KeyMinLength";               // 비밀번호 최소길이
    public static final String  KEY_MAX_LENGTH              = "KeyMaxLength";               // 비밀번호 최대길이
    public static final String  KEY_MAX_LOCK_COUNT          = "KeyMaxLockCount";            // 최대 잠금 횟수
    public static final String  KEY_USE_NUMBER_KEYPAD       = "keyUseNumKeypad";            // 비밀번호 숫자만 입력
    public static final String  KEY_REGULAR_EXPRESSION      = "KeyRegularExpression";       // 비밀번호 정규식 체크
    public static final String  KEY_LINE_WIDTH              = "keyLineWidth";               // 판형 선 굵기 설정
    public static final String  KEY_LINE_COLOR              = "KeyLineColor";               // 판형 선 색상 설정
    public static final String  KEY_MISMATCH_LINE_COLOR     = "KeyMisMatchLineColor";       // 패턴 비교 에러시 선 색상 설정
    public static final String  KEY_SHUFFLE_DISABLE         = "keyShuffleDisable";          // 재배치 비활성화.
    public static final String  KEY_USE_NUMBER_BLANK        = "keyUseNumberBlank";

    public MagicFIDOUtil(Context context) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] ===== MagicFIDOUtil 생성자 =====");
        this.context = context;
    }

    public static String getVersion() {
        return SdkVersion.getVersion();
    }

    /**
     * @설명 : SSL 통신 사용 여부를 설정함
     * @method 명 : setSSLEnable
     * @param enable : true(SSL 통신사용) false(SSL 통신 비 사용)
     * @return : void
     */
    public static void setSSLEnable(boolean enable){
        // Static, so the setting sits in SSLEnableFlag and is not tied to any MagicFIDOUtil
        // instance.
        SSLEnableFlag.setSSLEnable(enable);
    }

    public void resetUserVerification(LOCAL_AUTH_TYPE localAuthType, final FIDOCallbackResult cb) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call resetUserVerification ");
        // Every platform gate in this class passes the same argument to isMarshmallowOrLater.
        if(CommonFunc.isMarshmallowOrLater(1001)) {
            int opCode = FIDORequestCode.REQUEST_LOCAL_RESET;
            // CommonFunc receives REQUEST_LOCAL_RESET as opCode; the failure branch below reports
            // under that same request code.
            CommonFunc.resetAuth(this.context, localAuthType,cb, opCode);
        } else{
            // ResourceStrings resolves this key as the string resource RP_CANNOT_USE_FIDO in the
            // app package, so that resource must exist or the lookup throws.
            FidoResult fidores = new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO"));
            cb.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_RESET, false, fidores);
        }


    }

    public FidoResult getLocalVerifyState(LOCAL_AUTH_TYPE localAuthType){
        // The log line calls getLocalType, so a null type throws NullPointerException before any
        // check.
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call getLocalVerifyState " + localAuthType.getLocalType());

        // Default result. It is kept when the type is unavailable, when the type is
        // LOCAL_FACE_TYPE (no branch handles it), or when the stored state is neither registered
        // nor not-registered.
        FidoResult result = new FidoResult(FidoResult.LOCAL_VERIFY_UNABLE_DEVICE, "Local\uc778\uc99d \uc0ac\uc6a9 \ubd88\uac00\ub2a5\ud55c \ub2e8\ub9d0\uae30 \uc785\ub2c8\ub2e4. (FIDO \uc9c0\uc6d0\ub2e8\ub9d0 \uc544\ub2d8)");
        // Must run first because it refreshes the state field read below; for example,
        // LOCAL_PATTERN_TYPE stores checkLocalAuth's result in patternState.
        if(isAvailableFIDO(localAuthType) == false){
            return result;
        }else {

            if(localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType()){
                if(fingerprintState == FidoResult.LOCAL_VERIFY_REGISTED) {
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_REGISTED, "\uc0ac\uc6a9\uc790\uc758 Local \uc778\uc99d \uac12\uc774 \ub4f1\ub85d \ub41c \uc0c1\ud0dc\uc785\ub2c8\ub2e4."); // 지문 인증 가능
                } else if(fingerprintState == FidoResult.LOCAL_VERIFY_NOT_REGIST){
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_NOT_REGIST, "\uc778\uc99d\uc7a5\uce58\uc758 \uac12\uc774 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."); // 지문 미등록 상태
                }
            }else if (localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType()){
                if(patternState == FidoResult.LOCAL_VERIFY_REGISTED) {
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_REGISTED, "\uc0ac\uc6a9\uc790\uc758 Local \uc778\uc99d \uac12\uc774 \ub4f1\ub85d \ub41c \uc0c1\ud0dc\uc785\ub2c8\ub2e4.");	// 패턴 인증 가능
                } else if(patternState == FidoResult.LOCAL_VERIFY_NOT_REGIST){
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_NOT_REGIST, "\uc778\uc99d\uc7a5\uce58\uc758 \uac12\uc774 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."); // 패턴 미등록 상태
                }
            }else if (localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType()){
                if(pacodeState == FidoResult.LOCAL_VERIFY_REGISTED) {
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_REGISTED, "\uc0ac\uc6a9\uc790\uc758 Local \uc778\uc99d \uac12\uc774 \ub4f1\ub85d \ub41c \uc0c1\ud0dc\uc785\ub2c8\ub2e4."); // 패스코드 인증 가능
                } else if (pacodeState == FidoResult.LOCAL_VERIFY_NOT_REGIST){
                    result = new FidoResult(FidoResult.LOCAL_VERIFY_NOT_REGIST, "\uc778\uc99d\uc7a5\uce58\uc758 \uac12\uc774 \ub4f1\ub85d\ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."); // 패스코드 미등록 상태
                }
            }
        }
        return result;
    }

    public void setAuthenticatorOptions(LOCAL_AUTH_TYPE localAuthType, Hashtable<String, Object> options){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call setAuthenticatorOptions ");
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call changeLocalTypeToFidoType : " + localAuthType.getLocalType());
        // Local 인증 타입을 FIDO 인증장치 타입으로 변환
        int fidoType;
        // Maps the enum onto MAGIC_FIDO_TYPE codes; the passcode enum name differs (PACODE here,
        // PASSCODE there).
        if(localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType()){
            fidoType = MAGIC_FIDO_TYPE.LOCAL_FINGERPRINT_TYPE;
        }else if(localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType()){
            fidoType = MAGIC_FIDO_TYPE.LOCAL_PATTERN_TYPE;
        }else if(localAuthType.getLocalType() == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType()){
            fidoType = MAGIC_FIDO_TYPE.LOCAL_PASSCODE_TYPE;
        }else {
            // LOCAL_FACE_TYPE has no mapping and reaches CommonFunc as -1 together with the
            // options table.
            fidoType = -1;
        }
        CommonFunc.applyAuthOptions(context, fidoType, options);
    }

    /**
     * Returns false when the platform gate fails or checkLocalAuth reports
     * LOCAL_VERIFY_UNABLE_DEVICE; otherwise it returns the gate's true. It also overwrites the
     * matching state field.
     */
    public boolean isAvailableFIDO(LOCAL_AUTH_TYPE localAuthType){

        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call isAvailableFIDO ");

        boolean result = false;
        try
        {
            result = CommonFunc.isMarshmallowOrLater(1001);

            if (result) {
                // Starts as UNABLE_DEVICE, so a type with no branch (LOCAL_FACE_TYPE) ends up
                // unavailable and no state field changes.
                int state = FidoResult.LOCAL_VERIFY_UNABLE_DEVICE;
                int fidoType = localAuthType.getLocalType();

                if(fidoType == LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType()){
                    // Each branch stores the check result in that type's field, which
                    // getLocalVerifyState reads right after calling this method.
                    state = CommonFunc.checkLocalAuth(context, MAGIC_FIDO_TYPE.LOCAL_FINGERPRINT_TYPE);
                    fingerprintState = state;
                }else if(fidoType == LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType()){
                    state = CommonFunc.checkLocalAuth(context, MAGIC_FIDO_TYPE.LOCAL_PATTERN_TYPE);
                    patternState = state;
                }else if(fidoType == LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType()){
                    state = CommonFunc.checkLocalAuth(context, MAGIC_FIDO_TYPE.LOCAL_PASSCODE_TYPE);
                    pacodeState = state;
                }

                // Local 인증 미지원 단말
                if (state == FidoResult.LOCAL_VERIFY_UNABLE_DEVICE) {
                    result = false;
                }
            }
        } catch (Exception e){
        }
        // Any exception inside the try is swallowed and the last assigned value is returned: false
        // if the gate itself threw, otherwise the gate's result.
        return result;
    }
    /**
     * Builds a bit mask of LOCAL_AUTH_TYPE codes. If fingerprint is available the result is
     * exactly 1, and pattern and passcode are not checked. Otherwise pattern (2) and passcode (4)
     * are each checked and OR-ed, giving 6 when both are available and 0 when neither is. Face
     * (16) is never included. Each check refreshes its state field.
     */
    public int getAvailableTypes(){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call getAvailableTypes ");
        int output = 0;
        if(isAvailableFIDO(LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE)){
            output |= LOCAL_AUTH_TYPE.LOCAL_FINGERPRINT_TYPE.getLocalType();
        } else {
            if(isAvailableFIDO(LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE)){
                output |= LOCAL_AUTH_TYPE.LOCAL_PATTERN_TYPE.getLocalType();
            }
            if(isAvailableFIDO(LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE)){
                output |= LOCAL_AUTH_TYPE.LOCAL_PACODE_TYPE.getLocalType();
            }
        }
        return output;
    }
    /**
     * Shared body of both changeUserVerification overloads. It hands CommonFunc.changeAuth the
     * REQUEST_LOCAL_CHANGE_VALUE opCode, 0 as the following argument, and the caller's useCRP.
     */
    private void changeVerification(final LOCAL_AUTH_TYPE localAuthType, final FIDOCallbackResult cb, final int flag, final boolean useCRP) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call changeUserVerification ");

        try {
            if(CommonFunc.isMarshmallowOrLater(1001)) {
                int opCode = FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE;
                CommonFunc.changeAuth(this.context, localAuthType, cb, opCode, 0, useCRP);
            } else{
                FidoResult fidores = new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO"));
                cb.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE, false, fidores);
            }

        }catch (Exception e) {
            // An exception from the gate or from changeAuth becomes an ERROR_CANNOT_USE_FIDO
            // result on the callback under REQUEST_LOCAL_CHANGE_VALUE, so the exception does not
            // reach the caller.
            FidoResult fidores = new FidoResult(FidoResult.ERROR_CANNOT_USE_FIDO, ResourceStrings.getResourceString(context, "CANNOT_USE_FIDO"));
            cb.onFIDOResult(FIDORequestCode.REQUEST_LOCAL_CHANGE_VALUE, false, fidores);
            return;
        }
    }
    /**
     * The boolean argument reaches changeAuth as useCRP.
     */
    public void changeUserVerification(final LOCAL_AUTH_TYPE localAuthType, final FIDOCallbackResult cb,boolean flag) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call changeUserVerification ");
        changeVerification(localAuthType, cb, 0, flag);
    }
    /**
     * Same as the three-argument overload with useCRP false.
     */
    public void changeUserVerification(final LOCAL_AUTH_TYPE localAuthType, final FIDOCallbackResult cb) {
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call changeUserVerification2 ");
        changeVerification(localAuthType, cb, 0, false);
    }

    /**
     * @설명 사용자 인증장치 확인처리
     * @param : reqAuthenticatorCheckURL - 서버 URL
     * @param : userID - 사용자 ID
     * @param : accessToken - Access Token
     * @param : callback - 결과 call-back
     */
    public void getDeviceCountWithServerURL(String reqAuthenticatorCheckURL, String userID, String accessToken, final RegCheckCallback callback){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call getDeviceCountWithServerURL ");

        // Reads the last character to decide whether a slash is needed. The URL must be non-empty,
        // because an empty string makes substring(-1, 0) throw; null throws as well.
        String lastchar = reqAuthenticatorCheckURL.substring(reqAuthenticatorCheckURL.length()-1, reqAuthenticatorCheckURL.length());
        if(!(lastchar.equals("/"))){
            reqAuthenticatorCheckURL = reqAuthenticatorCheckURL + "/";
        }
        // The endpoint name follows the slash, so base "api/fido" and "api/fido/" both become
        // "api/fido/userDeviceCheck.jspx". HttpHelper takes the access token before the user ID,
        // the reverse of this method's parameter order.
        HttpHelper.checkRegDevice(reqAuthenticatorCheckURL + "userDeviceCheck.jspx", accessToken, userID, callback);
    }

    public void setAuthenticatorResetCallbackEnable(boolean enable){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call setAuthenticatorResetCallbackEnable : " + enable);
        // Setting is passed with the context; this class keeps no copy of it.
        CommonFunc.setAuthenticatorResetCallbackEnable(context, enable);
    }
    public void setPasscodeResetCallbackEnable(boolean enable){
        com.dream.magic.fido.rpsdk.util.FidoLogger.log(getClass().getSimpleName(),"[MagicFIDOUtil] call setPasscodeResetCallbackEnable :" + enable);

        CommonFunc.setPasscodeResetCallbackEnable(context, enable);
    }
    public void setPasscodeMaxInputAutoVerifyEnable(boolean enable){
        CommonFunc.setPasscodeMaxInputAutoVerifyEnable(context, enable);
    }
    public void setPasscodeMaxInputAutoNextStepEnable(boolean enable){
        CommonFunc.setPasscodeMaxInputAutoVerifyEnable(context, enable);
    }
    public void setCustomUIValues(Hashtable<String, Object> hash){
        // Unlike the other setters, no context goes with the table.
        CommonFunc.setAuthUiCustom(hash);

    }
    public void setPasscodeUIType(int type){
        CommonFunc.setPasscodeUiType(context, type);
    }
    public void setKeypadAccessibilityOnSpeakerEnable(boolean enable){
        CommonFunc.setKeypadAccessibilityOnSpeakerEnable(context, enable);
    }
    public void setPasscodeIgnoreList(Hashtable<String, String> hash){
        CommonFunc.setPasscodeIgnoreList(context, hash);
    }
    public void setPasscodeRegularExpressionList(Hashtable<String, String> hash){
        CommonFunc.setPasscodeRegularExpressionList(context, hash);

    }
    public void setSignType(SIGN_TYPE type){
        // The enum is handed over as is; its codes are 1 for CMS_SIGN and 2 for CRYPT_SIGN.
        CommonFunc.setSignType(context, type);

    }
    public void setAuthenticationBackgroundCertInfoHidden(Boolean enabled){
        CommonFunc.setAuthenticationBackgroundCertInfoHidden(context, enabled);

    }
}
