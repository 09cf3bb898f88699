/*
 * Checked exception that holds a status or error code plus optional reason text. getMessage
 * chooses the text table by the code's sign and appends the reason directly after it, with no
 * separator.
 */
package com.dream.magic.fido.uaf.exception;

import com.dream.magic.fido.uaf.application.StatusCode;

import java.util.logging.Logger;

public class UAFException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Logger Log = Logger.getLogger("UAFException");

    private int exceptionCode;
    private String errorReason;

    public UAFException(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public UAFException(int exceptionCode, String errorReason) {
        this.exceptionCode = exceptionCode;
        this.errorReason = errorReason;
    }

    @Override
    public String getMessage() {
        String statusMessage;

        // Positive codes go to StatusCode; zero and negative go to ErrorCode, so -7 gives
        // "Verification Failed".
        if (exceptionCode > 0) // (sub)status code
         {
            statusMessage = StatusCode.getStatusMessage(exceptionCode);
        } else {
            statusMessage = ErrorCode.getErrorMessage(exceptionCode);
        }

        if (errorReason != null) {
            // Appended as is, so the reason should carry its own separator, for example ": bad
            // field".
            statusMessage += errorReason;
        }

        return statusMessage;
    }

    public int getStatusCode() {
        return this.exceptionCode;
    }

    public String getErrorReason() {
        return this.errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public void printError() {
    }
}
