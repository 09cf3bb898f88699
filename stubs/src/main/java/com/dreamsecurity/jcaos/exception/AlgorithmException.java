// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.exception.AlgorithmException
// (the library is not available); signals an unsupported algorithm.
package com.dreamsecurity.jcaos.exception;

public class AlgorithmException extends Exception {

    public AlgorithmException(String message) {
        super(message);
    }
}
