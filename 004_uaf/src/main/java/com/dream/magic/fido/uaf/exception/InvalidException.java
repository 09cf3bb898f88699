/*
 * Checked exception that carries an ErrorCode value and an optional class name; getMessage
 * rebuilds the text from the code on every call and puts the class name in front.
 */
package com.dream.magic.fido.uaf.exception;

public class InvalidException extends Exception {
    private static final long serialVersionUID = 6558448819068444747L;
    
    private int errorCode;
    private String className;
    
    public InvalidException(int errorCode){
        this.errorCode = errorCode; 
    }

    public InvalidException(int errorCode, String className){
        this.errorCode = errorCode; 
        this.className = className;
    }

    @Override
    public String getMessage() {
        String message = ErrorCode.getErrorMessage(this.errorCode);
        // With the one-argument constructor className is null, and string concatenation prints it
        // as "null : ...".
        String errMsg = this.className + " : " + message;

        return errMsg;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
