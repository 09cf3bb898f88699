/*
 * Carries one user key entry: the AAID of the owning authenticator, a key id, a key handle access
 * token and a signature counter, all kept as plain fields behind getters and setters.
 */
package com.dream.magic.fido.authenticator.common.auth.db;

import java.util.Arrays;

/**
 * 유저의 key 정보 entity
 *
 */
public class KeyInfo {

    //Authenticator를 식별하기위한 id
    private byte[] aaid;

    //key id
    private byte[] keyId;

    //KeyHandle access token
    private byte[] kHAccessToken;

    //전자서명 counter
    private int signCounter;

    /**
     * The field is named aaid but its accessors use AAID; arrays are stored and returned by
     * reference.
     */
    public byte[] getAAID() {
        return aaid;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public byte[] getkHAccessToken() {
        return kHAccessToken;
    }

    public int getSignCounter() {
        return signCounter;
    }

    public void setAAID(byte[] aAID) {
        aaid = aAID;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setkHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

    public void setSignCounter(int signCounter) {
        this.signCounter = signCounter;
    }

    /**
     * All three arrays, the access token included, are printed in full.
     */
    @Override
    public String toString() {
        return "KeyInfo [AAID=" + Arrays.toString(aaid) + ", keyId="
                + Arrays.toString(keyId) + ", kHAccessToken="
                + Arrays.toString(kHAccessToken) + ", signCounter="
                + signCounter + "]";
    }
}
