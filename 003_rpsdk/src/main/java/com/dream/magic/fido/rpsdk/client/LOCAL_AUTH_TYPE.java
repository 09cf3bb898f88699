/*
 * Enumerates local authentication kinds, each with a distinct power-of-two code from getLocalType,
 * so codes combine into bit masks.
 */
package com.dream.magic.fido.rpsdk.client;

public enum LOCAL_AUTH_TYPE{
    LOCAL_FINGERPRINT_TYPE(1),
    LOCAL_PATTERN_TYPE(2),
    LOCAL_PACODE_TYPE(4),
    LOCAL_FACE_TYPE(16);

    private int mTypeNum = -1;

    LOCAL_AUTH_TYPE(int TypeNum) {
        mTypeNum = TypeNum;
    }
    public final int getLocalType(){
        return mTypeNum;
    }
}
