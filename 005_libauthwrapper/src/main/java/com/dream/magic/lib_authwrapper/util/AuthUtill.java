/*
 * Holds shared constants for the auth wrapper: auth states, user states, auth types, result codes
 * and result names. VKeypadWrapper sets its mode to STATE_REG and switches on it. The values only
 * have meaning within their own group, because they overlap across groups.
 */
package com.dream.magic.lib_authwrapper.util;

public class AuthUtill {

    /**
     * These share their values with SUCCESS and USER_CANCEL (0 and 1), so a state and a result
     * code must not be compared in the same field.
     */
    public static final int STATE_REG = 0;
    public static final int STATE_AUTH = 1;

    /**
     * User states use the 200 range, auth types the 100 range and the invalid-type code 301, so
     * these groups do not collide with each other.
     */
    public static final int STATE_ABLE_USER = 201;
    public static final int STATE_NEED_REGI_AUTH = 202;
    public static final int STATE_UNABLE_USER = 203;

    public static final int AUTH_FINGER = 101;
    public static final int AUTH_VOICE = 102;
    public static final int AUTH_PASSCODE = 103;
    public static final int AUTH_PATTERN = 104;
    public static final int SUCCESS = 0;
    public static final int USER_CANCEL = 1;
    public static final int INVALID_AUTH_TYPE = 301;

    /**
     * Each result string equals its own constant name, so logging the value shows which result it
     * was.
     */
    public static final String AuthResult_Success = "AuthResult_Success";
    public static final String AuthResult_RegiFail = "AuthResult_RegiFail";
    public static final String AuthResult_VerifyFail = "AuthResult_VerifyFail";
    public static final String AuthResult_UserCancel = "AuthResult_UserCancel";
    public static final String AuthResult_TimeOut = "AuthResult_TimeOut";
    public static final String AuthResult_Locking_Wait = "AuthResult_Locking_Wait";
    public static final String AuthResult_ResetCallback = "AuthResult_ResetCallback";
    public static final String AuthResult_FingerChange = "AuthResult_FingerChange";
    public static final String AuthResult_MaxLockCountOver = "AuthResult_MaxLockCountOver";
    public static final String AuthResult_IngnoreMaxLockCountSet = "AuthResult_IngnoreMaxLockCountSet";
    public static final String AuthResult_FingerLock = "AuthResult_FingerLock";


}
