// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.exception.NoSuchModeException
// (the library is not available); signals an unsupported cipher mode.
package com.dreamsecurity.jcaos.exception;

public class NoSuchModeException extends Exception {

    public NoSuchModeException(String message) {
        super(message);
    }
}
