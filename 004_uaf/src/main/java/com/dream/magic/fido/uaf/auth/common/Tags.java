/*
 * TLV tag numbers for UAF authenticator commands and their fields, the eight command status codes,
 * and helpers that test tag flag bits. Bit 12 marks a composite tag and bit 13 marks a critical
 * tag, and isCompositeTag and isCriticalTag mask for those bits.
 */
package com.dream.magic.fido.uaf.auth.common;

public class Tags {

    /**
     * Each command tag is paired with a response tag that is 0x0200 higher; for example GetInfo
     * 0x3401 answers with 0x3601.
     */
    public static final short Tag_UAFV1_GetInfo_Cmd = 0x3401;
    public static final short Tag_UAFV1_GetInfo_Cmd_Response = 0x3601;
    public static final short Tag_UAFV1_Register_Cmd = 0x3402;
    public static final short Tag_UAFV1_Register_Cmd_Response = 0x3602;
    public static final short Tag_UAFV1_Sign_Cmd = 0x3403;
    public static final short Tag_UAFV1_Sign_Cmd_Response = 0x3603;
    public static final short Tag_UAFV1_Deregister_Cmd = 0x3404;
    public static final short Tag_UAFV1_Deregister_Cmd_Response = 0x3604;
    public static final short Tag_UAFV1_Open_Settings_Cmd = 0x3406;
    public static final short Tag_UAFV1_Open_Settings_Cmd_Response = 0x3606;

    /**
     * Tag_UserName_and_KeyHandle (0x3802) and Tag_Authenticator_Info (0x3811) have bit 12 set and
     * test as composite. The plain field tags such as 0x2801 do not, while all of these tags have
     * bit 13 set.
     */
    public static final short Tag_KeyHandle = 0x2801;
    public static final short Tag_UserName_and_KeyHandle = 0x3802;
    public static final short Tag_UserVerify_Token = 0x2803;
    public static final short Tag_AppId = 0x2804;
    public static final short Tag_KeyHandle_Access_Token = 0x2805;
    public static final short Tag_UserName = 0x2806;
    public static final short Tag_Attestation_Type = 0x2807;
    public static final short Tag_Status_Code = 0x2808;
    public static final short Tag_Authenticator_Metadata = 0x2809;
    public static final short Tag_Assertion_Scheme = 0x280a;
    public static final short Tag_TC_Display_PNG_Characteristics = 0x280b;
    public static final short Tag_TC_Display_Content_Type = 0x280c;
    public static final short Tag_Authenticator_Index = 0x280d;
    public static final short Tag_API_Version = 0x280e;
    public static final short Tag_Authenticator_Assertion = 0x280f;
    public static final short Tag_Transaction_Content = 0x2810;
    public static final short Tag_Authenticator_Info = 0x3811;
    public static final short Tag_Supported_Extension_Id = 0x2812;

    /**
     * These are the values that AuthStatus compares against the short read from a status TLV.
     */
    public static final short UAF_Cmd_Status_Ok = 0;
    public static final short UAF_Cmd_Status_Err_Unknown = 1;
    public static final short UAF_Cmd_Status_Access_Denied = 2;
    public static final short UAF_Cmd_Status_User_Not_Enrolled = 3;
    public static final short UAF_Cmd_Status_Cannot_Render_Transaction_Content = 4;
    public static final short UAF_Cmd_Status_User_Cancelled = 5;
    public static final short UAF_Cmd_Status_Cmd_Not_Supported = 6;
    public static final short UAF_Cmd_Status_Attestation_Not_Supported = 7;

    // Tag Constant
    public final static short Tag_Composite	= 1 << 12;
    /**
     * Bit 13 (0x2000) flags a critical tag.
     */
    public final static short Tag_Criticial = 1 << 13;

    public static byte Value_User_Explicitly_Verified = 0x01;
    public static byte Value_User_Explicitly_Confirm_Tranaction_Content = 0x02;

    /**
     * Only bit 12 is tested; for example 0x3401 & 0x1000 is 0x1000, which gives true, and 0x2801 &
     * 0x1000 is 0, which gives false.
     */
    public static boolean isCompositeTag(short tag) {
        if ((tag & Tag_Composite) == Tag_Composite) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only bit 13 is tested; for example 0x2808 & 0x2000 is 0x2000, which gives true for the
     * status code tag.
     */
    public static boolean isCriticalTag(short tag) {
        if ((tag & Tag_Criticial) == Tag_Criticial) {
            return true;
        } else {
            return false;
        }
    }
}
