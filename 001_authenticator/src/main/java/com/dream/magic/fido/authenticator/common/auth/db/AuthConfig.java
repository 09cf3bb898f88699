/*
 * Holds one authenticator configuration: the user verification setting, a token lifetime and
 * creation time, a stored pass code and a token value, all read and written through plain getters
 * and setters with no checks. The configtble row seeded by ConfigSqlBuilder has matching
 * userverify, tokenlifetime and passcode columns, with passcode set to a 32-byte SHA-256 digest.
 */
package com.dream.magic.fido.authenticator.common.auth.db;

import java.util.Arrays;

/**
 * 인증 설정 entity
 *
 */
public class AuthConfig {

    //user 검증 방법중에 서비스에 지원하는 인증 방법의 종류(PIN, Finger Print, IRIS, etc)
    private int userVerify;

    //token 수명
    private int tokenLifeTime;

    //pass code
    private byte[] passCode;

    //token 생성 시간
    private long tokenCreationTime;

    //auth token
    private byte[] tokenValue;

    /**
     * Byte-array getters and setters hand over the same array reference, so a caller that edits
     * the returned array changes the stored value.
     */
    public byte[] getPassCode() {
        return passCode;
    }

    public long getTokenCreationTime() {
        return tokenCreationTime;
    }

    public int getTokenLifeTime() {
        return tokenLifeTime;
    }

    public byte[] getTokenValue() {
        return tokenValue;
    }

    public int getUserVerify() {
        return userVerify;
    }

    public void setPassCode(byte[] passCode) {
        this.passCode = passCode;
    }

    public void setTokenCreationTime(long tokenCreationTime) {
        this.tokenCreationTime = tokenCreationTime;
    }

    public void setTokenLifeTime(int tokenLifeTime) {
        this.tokenLifeTime = tokenLifeTime;
    }

    public void setTokenValue(byte[] tokenValue) {
        this.tokenValue = tokenValue;
    }

    public void setUserVerify(int userVerify) {
        this.userVerify = userVerify;
    }

    @Override
    public String toString() {
        return "AuthConfig [userVerify=" + userVerify + ", tokenLifeTime="
                + tokenLifeTime + ", passCode=" + Arrays.toString(passCode)
                + ", tokenCreationTime=" + tokenCreationTime + ", tokenValue="
                + Arrays.toString(tokenValue) + "]";
    }
}
