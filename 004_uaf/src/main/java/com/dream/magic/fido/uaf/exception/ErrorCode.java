/*
 * Two families of numeric status codes plus text for the first. SDK and server errors are negative
 * ints counting down from -1; protocol codes are shorts 0 to 7 and 255. getErrorMessage covers
 * only the negative codes, so protocol codes and any unknown value get the default text.
 */
package com.dream.magic.fido.uaf.exception;

public class ErrorCode {
    /**
     * Every SDK and server code is START_VALUE minus a multiple of INTERVAL_VALUE, so changing
     * either shifts all of them; with these values NO_SUCH_VERSION is -2 and INVALID_FACETID is -1
     * - 13 = -14.
     */
    private static final int START_VALUE = -1;
    private static final int INTERVAL_VALUE = 1;
    
    //UAF Error (SDK) Status Code
    public static final int INVALID_OPERATION   = START_VALUE;
    public static final int NO_SUCH_VERSION     = (START_VALUE - INTERVAL_VALUE);
    public static final int ERROR_MANDANTORY      = (START_VALUE - (INTERVAL_VALUE * 2));
    public static final int NO_SUCH_ALGORITHM   = (START_VALUE - (INTERVAL_VALUE * 3));
    public static final int NO_MANDATORY_FIELD  = (START_VALUE - (INTERVAL_VALUE * 4));
    public static final int NOT_IMPLEMENTED     = (START_VALUE - (INTERVAL_VALUE * 5));
    public static final int VERIFICATION_FAILED   = (START_VALUE - (INTERVAL_VALUE * 6));
    public static final int EMPTY_VALUE          = (START_VALUE - (INTERVAL_VALUE * 7));
    public static final int NULL_VALUE          = (START_VALUE - (INTERVAL_VALUE * 8));
    public static final int MISSING_VALUE		= (START_VALUE - (INTERVAL_VALUE * 9));
    public static final int BUFFER_SIZE_OUT           = (START_VALUE - (INTERVAL_VALUE * 10));
    public static final int INVALID_VALUE           = (START_VALUE - (INTERVAL_VALUE * 11));
    //Server Error
    public static final int INVALID_JSON        = (START_VALUE - (INTERVAL_VALUE * 12));
    public static final int INVALID_FACETID     = (START_VALUE - (INTERVAL_VALUE * 13));
    
    //UAF PROTOCAL ERROR CODE
    public static final short NO_ERROR                      =   0;
    public static final short WAIT_USER_ACTION              =   1;
    public static final short INSECURE_TRANSPORT            =   2;
    public static final short USER_CANCELLED                =   3;
    public static final short UNSUPPORTED_VERSION           =   4;
    public static final short NO_SUITABLE_AUTHENTICATOR     =   5;
    public static final short PROTOCOL_ERROR                =   6;
    public static final short UNTRUSTED_FACET_ID                 =   7;
    public static final short UNKNOWN                               = 255;
    
    /**
     * Works as a switch because every case is a compile-time constant; adding a code needs both a
     * new constant and a new case, or it returns the default text.
     */
    public static String getErrorMessage(int statusCode) {
        String statusMessage;

        switch (statusCode) {
        case INVALID_OPERATION:
            statusMessage = "Invalid Operation";
            break;
        case NO_SUCH_VERSION:
            statusMessage = "No Such Version";
            break;
        case ERROR_MANDANTORY:
            statusMessage = "Error Mandantory";
            break;
        case NO_SUCH_ALGORITHM:
            statusMessage = "No Such Algorithm";
            break;
        case NO_MANDATORY_FIELD:
            statusMessage = "No Mandatory field";
            break;
        case NOT_IMPLEMENTED:
            statusMessage = "Not Implemented";
            break;
        case VERIFICATION_FAILED:
            statusMessage = "Verification Failed";
            break;
        case EMPTY_VALUE:
        	statusMessage = "Empty Value";
        	break;
        case NULL_VALUE:
        	statusMessage = "Null Value";
        	break;
        case MISSING_VALUE:
        	statusMessage = "Missing Value";
        	break;
        case BUFFER_SIZE_OUT:
        	statusMessage = "Buffer Size Error";
        	break;
        case INVALID_VALUE:
        	statusMessage = "Invaild Value";
        	break;
        case INVALID_JSON:
        	statusMessage = "Invaild Json Format";
        	break;
        case INVALID_FACETID:
        	statusMessage = "Invaild Facet ID";
        	break;
        // Unknown codes return a generic string instead of throwing, so callers always get
        // non-null text.
        default:
            statusMessage = "Invalid Error Code";
            break;
        }

        return statusMessage;
    }
}
