/*
 * Describes one authenticator record: its identity (an AAID plus a per-AAID index), its
 * attestation private key and wrap key, a registration counter, and the codes for version, type,
 * verification method, key and matcher protection, transaction display, algorithms and the
 * supported attestation kinds. Every field is read and written through direct getters and setters
 * with no checks. toString renders the whole record but hides the contents of the two key arrays.
 */
package com.dream.magic.fido.authenticator.common.auth.db;

import java.util.Arrays;

/**
 * authenticator 정보 entity
 *
 */
public class Authenticator {

    //Authenticator를 식별하기위한 id
    private byte[] AAID;

    //특정 AAID를 가진 authenticator 중에서 unique하게 구분되는 식별자
    private byte authenticatorIndex;

    //fido attestation key
    private byte[] attestPrivKey;

    //wrap Key
    private byte[] wrapKey;

    //등록 counter(register 할 때 사용됨)
    private int regCounter;

    //authenticator version
    private short authenticatorVersion;

    //authenticator type
    private short authenticatorType;

    //authenticator가 동시에 저장할 수 있는 최대 key handle 값
    private byte maxKeyHandles;

    //어떤 방법에 의해 사용자 검증을 받는 지 알려주는 값.(PIN / Finger Print / IRIS / etc).
    private int userVerification;

    //key를 어떤 환경에 보관하는지 알려주는 bit index
    private short keyProtection;

    //matcher가 어떤 환경에 보호되고 있는지 알려주는 bit index
    private short matcherProtection;

    //사용된 TransactionConfirmationDisplay의 종류
    private short TCDisplay;

    //Authentication Algorithm
    private short authenticationAlg;

    //authenticator 등록,인증할 때 Public Key에 사용하는 algorithm
    private short publicKeyAlgAndEncoding;

    /**
     * Raw bytes with no length or format check; toString prints them in full.
     */
    private byte[] contentType;

    //full attestation 지원 여부
    private boolean attestationFull;

    //surrogate attestation 지원 여부
    private boolean attestationSurrogate;


    /**
     * Array getters return, and setters keep, the caller's array itself rather than a copy, so
     * later edits on either side show up in this record.
     */
    public byte[] getAAID() {
        return AAID;
    }

    public byte[] getAttestPrivKey() {
        return attestPrivKey;
    }

    public short getAuthenticationAlg() {
        return authenticationAlg;
    }

    /**
     * Java bytes are signed, so an index stored as 0xC8 reads back as -56; mask with 0xFF when an
     * unsigned 0 to 255 value is needed.
     */
    public byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public short getAuthenticatorType() {
        return authenticatorType;
    }

    public short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public byte[] getContentType() {
        return contentType;
    }

    public short getKeyProtection() {
        return keyProtection;
    }

    public short getMatcherProtection() {
        return matcherProtection;
    }

    /**
     * Same signed-byte rule as the index: a limit of 200 reads back as -56 unless masked with
     * 0xFF.
     */
    public byte getMaxKeyHandles() {
        return maxKeyHandles;
    }

    /**
     * The accessor pair is spelled Algand while the field is publicKeyAlgAndEncoding; callers must
     * use the accessor names as they stand.
     */
    public short getPublicKeyAlgandEncoding() {
        return publicKeyAlgAndEncoding;
    }

    /**
     * The counter is only stored here; nothing in this class increments it, so the registering
     * code must call setRegCounter with the new value.
     */
    public int getRegCounter() {
        return regCounter;
    }

    /**
     * The short fields are signed 16-bit, so codes above 32767 read back negative; mask with
     * 0xFFFF for the unsigned value.
     */
    public short getTCDisplay() {
        return TCDisplay;
    }

    public int getUserVerification() {
        return userVerification;
    }

    public byte[] getWrapKey() {
        return wrapKey;
    }

    /**
     * The two attestation flags are independent and both default to false, so a fresh record
     * claims neither kind until one is set.
     */
    public boolean isAttestationFull() {
        return attestationFull;
    }

    public boolean isAttestationSurrogate() {
        return attestationSurrogate;
    }

    public void setAAID(byte[] aAID) {
        AAID = aAID;
    }

    public void setAttestationFull(boolean attestationFull) {
        this.attestationFull = attestationFull;
    }

    public void setAttestationSurrogate(boolean attestationSurrogate) {
        this.attestationSurrogate = attestationSurrogate;
    }

    /**
     * The array holds attestation key material; it is stored by reference, and toString never
     * prints its contents.
     */
    public void setAttestPrivKey(byte[] attestPrivKey) {
        this.attestPrivKey = attestPrivKey;
    }

    public void setAuthenticationAlg(short authenticationAlg) {
        this.authenticationAlg = authenticationAlg;
    }

    public void setAuthenticatorIndex(byte authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setAuthenticatorType(short authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public void setAuthenticatorVersion(short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public void setContentType(byte[] contentType) {
        this.contentType = contentType;
    }

    public void setKeyProtection(short keyProtection) {
        this.keyProtection = keyProtection;
    }

    public void setMatcherProtection(short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public void setMaxKeyHandles(byte maxKeyHandles) {
        this.maxKeyHandles = maxKeyHandles;
    }

    public void setPublicKeyAlgandEncoding(short publicKeyAlgAndEncoding) {
        this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
    }

    public void setRegCounter(int regCounter) {
        this.regCounter = regCounter;
    }

    public void setTCDisplay(short tCDisplay) {
        TCDisplay = tCDisplay;
    }

    public void setUserVerification(int userVerification) {
        this.userVerification = userVerification;
    }

    public void setWrapKey(byte[] wrapKey) {
        this.wrapKey = wrapKey;
    }

    /**
     * Key arrays appear only as null or ***, so a record with a wrap key set prints wrapKey=***,
     * while AAID and contentType are printed byte by byte.
     */
    @Override
    public String toString() {
        return "Authenticator [AAID=" + Arrays.toString(AAID)
                + ", authenticatorIndex=" + authenticatorIndex
                + ", attestPrivKey=" + (attestPrivKey == null ? "null" : "***")
                + ", wrapKey=" + (wrapKey == null ? "null" : "***") + ", regCounter="
                + regCounter + ", authenticatorVersion="
                + authenticatorVersion + ", authenticatorType="
                + authenticatorType + ", maxKeyHandles=" + maxKeyHandles
                + ", userVerification=" + userVerification + ", keyProtection="
                + keyProtection + ", matcherProtection=" + matcherProtection
                + ", TCDisplay=" + TCDisplay + ", authenticationAlg="
                + authenticationAlg + ", publicKeyAlgAndEncoding="
                + publicKeyAlgAndEncoding + ", contentType="
                + Arrays.toString(contentType) + ", attestationFull="
                + attestationFull + ", attestationSurrogate="
                + attestationSurrogate + "]";
    }

}
