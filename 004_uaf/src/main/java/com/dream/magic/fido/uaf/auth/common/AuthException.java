/*
 * Checked exception with an optional message for authenticator failures.
 */
package com.dream.magic.fido.uaf.auth.common;

public class AuthException extends Exception {
    public AuthException() {
        super();
    }

    public AuthException(String msg) {
        super(msg);
    }
}
