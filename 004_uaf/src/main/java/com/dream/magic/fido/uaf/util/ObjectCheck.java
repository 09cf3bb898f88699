/*
 * Checks one wrapped value, set with setObject, against a set of rules and throws InvalidException
 * carrying the className label and a code. The codes are -9 for null, -8 for empty, -11 for a byte
 * length out of range and -12 for a format or value mismatch. Several checks act only when the
 * value is a String and pass silently for other types or null, so nullCheck is the one that
 * rejects a missing value.
 */
package com.dream.magic.fido.uaf.util;

import com.dream.magic.fido.uaf.exception.InvalidException;

public class ObjectCheck {
    private Object obj;
    private String className;

    public ObjectCheck(String className) {
        this.className = className;
    }

    public String getClassName() {
        return this.className;
    }

    public Object getObject() {
        return obj;
    }

    public void setObject(Object obj) {
        this.obj = obj;
    }

    public void nullCheck() throws InvalidException {
        if (this.obj == null) {
            throw new InvalidException(-9, this.className);
        }

    }

    public void emptyCheck() throws InvalidException {
        // Only an empty String or a Short equal to 0 counts as empty. Other types, and null, pass.
        if (this.obj instanceof String) {
            String tmp = (String) this.obj;
            if (tmp.isEmpty()) {
                throw new InvalidException(-8, this.className);
            }
        } else if (this.obj instanceof Short) {
            if ((Short) this.obj == 0) {
                throw new InvalidException(-8, this.className);
            }
        }
    }

    public void checkBase64URL() throws InvalidException {
        // The cast throws ClassCastException for a value that is not a String.
        String tmp = (String) this.obj;
        boolean b = Base64URLHelper.isBase64URLCharacters(tmp);
        if (b == false) {
            throw new InvalidException(-12, this.className);
        }
    }

    public void bufferMaxCheck(int max) throws InvalidException {
        if (this.obj instanceof String) {
            String tmp = (String) this.obj;
            // Length is counted in bytes of the platform default charset, so a non-ASCII character
            // can count as more than one.
            byte[] b = tmp.getBytes();
            if (b.length > max) {
                throw new InvalidException(-11, this.className);
            }
        }
    }

    public void bufferMinCheck(int min) throws InvalidException {
        if (this.obj instanceof String) {
            String tmp = (String) this.obj;
            byte[] b = tmp.getBytes();
            if (b.length < min) {
                throw new InvalidException(-11, this.className);
            }
        }
    }

    public void httpUriCheck() throws InvalidException {
        if (this.obj instanceof String) {
            String tmp = (String) this.obj;
            if (!tmp.startsWith("https")) {
                throw new InvalidException(-12, this.className);
            }
        }
    }

    public void strMatchCheck(String str) throws InvalidException {
        if (this.obj instanceof String) {
            // A null str never equals a String value, so it always throws here.
            if (!this.obj.equals(str)) {
                throw new InvalidException(-12, this.className);
            }
        }
    }

    public void aaidCheck(String str) throws InvalidException {
        // This checks the argument, not the wrapped value. The argument must split on '#' into
        // exactly two parts of four bytes each, as in "ABCD#0001". split drops trailing empty
        // parts, so "ABCD#" yields one part and is rejected, and so is "A#B#C".
        String[] aaid = str.split("#");

        if (aaid == null || aaid.length != 2) {
            throw new InvalidException(-12, this.className);
        }

        if (aaid.length == 2) {
            if (aaid[0].getBytes().length != 4) {
                throw new InvalidException(-12, this.className);
            }

            if (aaid[1].getBytes().length != 4) {
                throw new InvalidException(-12, this.className);
            }
        }
    }
}
