/*
 * Each predicate reads the status short from a status TLV through TLVHelper.getShortValue and
 * compares it with one UAF_Cmd_Status code from Tags. Every predicate follows the same pattern,
 * and any parsing exception makes it return false. So a malformed TLV matches no status at all.
 */
package com.dream.magic.fido.uaf.auth.common;

import com.dream.magic.fido.uaf.util.TLVHelper;

public class AuthStatus {

    /**
     * UAF AuthCmdStatus가 Access Denied인지 체크한다. (2 : Access Denied)
     */
    public static boolean isAccessDenied(byte[] status_tlv)
    {
        short status;
        try {
            // Any exception thrown while reading the value is caught and turns into false, so
            // callers cannot tell a malformed TLV from a valid but different status.
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        // The comparison is on the whole short, so a TLV whose value is 2 is the only input that
        // returns true here.
        if(status == Tags.UAF_Cmd_Status_Access_Denied)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 Attestation_Not_Supported 인지 체크한다. (7 : Attestation_Not_Supported )
     */
    public static boolean isAttestationNotSupported(byte[] status_tlv)
    {
        short status;
        try {
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        if(status == Tags.UAF_Cmd_Status_Attestation_Not_Supported)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 Cannot_Render_Transaction_Content 인지 체크한다. (4 : Cannot_Render_Transaction_Content)
     */
    public static boolean isCannotRenderTransactionContent(byte[] status_tlv)
    {
        short status;
        try {
            // When the value parses as 4, this predicate is true and all the others are false,
            // because each status code in Tags is a distinct number.
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        if(status == Tags.UAF_Cmd_Status_Cannot_Render_Transaction_Content)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 Cmd_Not_Supported 인지 체크한다. (6 : Cmd_Not_Supported)
     */
    public static boolean isCmdNotSupported(byte[] status_tlv)
    {
        short status;
        try {
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }
        if(status == Tags.UAF_Cmd_Status_Cmd_Not_Supported)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 Unknown Error 인지 체크한다. (1 : Unknown Error)
     */
    public static boolean isErr_Unknown(byte[] status_tlv)
    {
        short status;
        try {
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }
        if(status == Tags.UAF_Cmd_Status_Err_Unknown)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 OK인지 체크한다. (0 : OK)
     */
    public static boolean isOK(byte[] status_tlv)
    {
        short status;
        try {
            // If isOK returns false, that alone does not mean a failure status was present. A TLV
            // that fails to parse also gives false, and then every other predicate in this class
            // is false too.
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        if(status == Tags.UAF_Cmd_Status_Ok)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 User_Cancelled인지 체크한다. (5 : User_Cancelled)
     */
    public static boolean isUserCancelled(byte[] status_tlv)
    {
        short status;
        try {
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        // The status codes run from 0 to 7, and each predicate here tests exactly one of them; a
        // value such as 8 matches none of them.
        if(status == Tags.UAF_Cmd_Status_User_Cancelled)
            return true;
        return false;
    }

    /**
     * UAF AuthCmdStatus가 User Not Enrolled 인지 체크한다. (3 : User Not Enrolled)
     */
    public static boolean isUserNotEnrolled(byte[] status_tlv)
    {
        short status;
        try {
            status = TLVHelper.getShortValue(status_tlv);
        }catch(Exception e){
            return false;
        }

        if(status == Tags.UAF_Cmd_Status_User_Not_Enrolled)
            return true;
        return false;
    }


}
