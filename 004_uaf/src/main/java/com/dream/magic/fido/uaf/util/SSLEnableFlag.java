/*
 * Holds one process-wide switch, on by default, that any caller can read or change through the two
 * static accessors.
 */
package com.dream.magic.fido.uaf.util;

public class SSLEnableFlag {
    private static boolean CHECK_SSLCERT = true;

    public static void setSSLEnable(boolean status) { CHECK_SSLCERT = status; }

    public static boolean getSSLEnable() {
        return CHECK_SSLCERT;
    }
}
