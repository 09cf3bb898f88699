// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.exception.ConfirmPasswordException
// (the library is not available); signals a wrong password (the private key does not decrypt).
package com.dreamsecurity.jcaos.exception;

public class ConfirmPasswordException extends Exception {

    public ConfirmPasswordException(String message) {
        super(message);
    }
}
