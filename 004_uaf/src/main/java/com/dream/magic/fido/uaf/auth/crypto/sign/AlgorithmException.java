/*
 * Checked exception that the signing classes throw for an unsupported digest name, unreadable
 * keys, use before init and PSS encoding errors; it carries only a message.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

//#################################################################################################
//# Class Name : AlgorithmException
//# Description : Malgo Exception
//#################################################################################################
public class AlgorithmException extends Exception {
    public AlgorithmException(String msg) {
        super(msg);
    }
}
