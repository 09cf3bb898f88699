/*
 * Shared UAF authenticator constants: the API version byte, bit flags for authenticator type, a
 * key-handle limit, the byte forms of the display content types and the assertion scheme, and two
 * small length values.
 */
package com.dream.magic.fido.uaf.auth.common;

public class AuthConst {

    public static final byte API_Version = 0x01;

    /**
     * Each type flag is a separate bit, so flags combine with OR and are tested with AND; for
     * example Second_Factor | Roaming gives 0x0003.
     */
    public final static short Type_Second_Factor = 1 << 0;
    public final static short Type_Roaming = 1 << 1;
    public final static short Type_KeyHandle_Store = 1 << 2;
    public final static short Type_BuiltInUI_for_Enroll_and_Verify = 1 << 3;
    public final static short Type_BuiltInUI_for_Setting_and_OpenSettings = 1 << 4;
    public final static short Type_Expect_TAG_APPID = 1 << 5;
    public final static short Type_At_Least_One_User_Enrolled = 1 << 6;

    public static final byte Max_Key_Handles = 16;

    public static final byte[] Display_Content_Type_Text = ("text/plain").getBytes();
    public static final byte[] Display_Content_Type_PNG = ("image/png").getBytes();

    public static final byte[] Assertion_Scheme = ("UAFV1TLV").getBytes();

    public static final short Length_ZEOR = 0;
    public static final short Length_ONE = 1;

}
