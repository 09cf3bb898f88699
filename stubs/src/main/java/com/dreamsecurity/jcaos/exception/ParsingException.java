// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.exception.ParsingException
// (the library is not available); signals a malformed ASN.1 structure.
package com.dreamsecurity.jcaos.exception;

public class ParsingException extends Exception {

    public ParsingException(String message) {
        super(message);
    }
}
