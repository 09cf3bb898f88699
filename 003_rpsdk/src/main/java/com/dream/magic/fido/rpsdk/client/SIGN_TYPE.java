/*
 * Enumerates two signing kinds, each with a numeric code that getSignType returns.
 */
package com.dream.magic.fido.rpsdk.client;

public enum SIGN_TYPE{
    CMS_SIGN(1),
    CRYPT_SIGN(2);

    private int mTypeNum = 1;

    SIGN_TYPE(int TypeNum) {
        mTypeNum = TypeNum;
    }
    public final int getSignType(){
        return mTypeNum;
    }
}
