package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;

/**
 * Class represents structure of the UAF Authentication Request message.<br>
 * 
 * 
 */
public class AuthenticationRequest implements UAFObject {

    private OperationHeader header;
    private String challenge;
    private Transaction[] transaction;
    private Policy policy;

    /**
     * Challenge length bounds applied in validate.
     */
    private final int challengeMaxSize = 64;
    private final int challengeMinSize = 8;

    public AuthenticationRequest() {
    }

    /** Methods to initialize member fields */
    public AuthenticationRequest(int major, int minor) {
        this.header = new OperationHeader();
        this.header.setVersion(major, minor);
        this.header.setOp("Auth");
    }

    /**
     * Methods to return UAF Request JSON object.
     * 
     * @return JSON Object of UAF Request
     */
    @Override
    public String toJSON() {
        // The message is a JSON array, so the single request is written as a one-element array.
        AuthenticationRequest[] authRequest = new AuthenticationRequest[1];
        authRequest[0] = this;
        return GJson.gson.toJson(authRequest);
    }

    /**
     * Methods used to get UAF Request JSON string and convert it to UAF Request
     * object
     * 
     * @param dataPackage
     * @throws InvalidException
     */
    @Override
    public void fromJSON(String dataPackage) throws InvalidException {
        AuthenticationRequest[] authRequest = GJson.gson.fromJson(dataPackage,
                AuthenticationRequest[].class);
        // Only the first element is used and any further ones are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException.
        AuthenticationRequest authReq = authRequest[0];
        this.header = authReq.getHeader();
        this.challenge = authReq.getChallenge();
        this.transaction = authReq.getTransaction();
        this.policy = authReq.getPolicy();
    }

    /**
     * This is used to verify the JSON data
     * 
     * @throws InvalidException
     */
    @Override
    public void validate() throws InvalidException {

        ObjectCheck oc = new ObjectCheck(getClass().getName());

        oc.setObject(this.header);
        oc.nullCheck();
        this.header.validate();

        // Checks stop at the first failure, in this order: header, then challenge presence, length
        // and Base64URL form, then policy.
        oc.setObject(this.challenge);
        oc.nullCheck();
        oc.emptyCheck();
        oc.bufferMaxCheck(challengeMaxSize);
        oc.bufferMinCheck(challengeMinSize);
        oc.checkBase64URL();

        // A missing policy is rejected, so getPolicy is non-null once validate succeeds.
        if (this.policy != null) {
            this.policy.validate();
        } else {
            throw new InvalidException(-9, getClass().getName());
        }
    }

    public OperationHeader getHeader() {
        return this.header;
    }

    public void setHeader(OperationHeader header) {
        this.header = header;
    }

    public String getChallenge() {
        return challenge;
    }

    /** Methods to set the challenge, generated randomly when none is given. */
    public void setChallenge(byte[] srcChallenge) {
        if (srcChallenge == null) {
            // 32 random bytes encode to 43 Base64URL characters, or 44 if padded.
            byte[] challengeData = new byte[32];
            try {
                CryptoHelper.generateRandom(challengeData);
            } catch (AuthException e) {
                e.printStackTrace();
            }
            challenge = Base64URLHelper.encodeToString(challengeData);
        } else {
            // A supplied challenge is encoded as given, with no length check here; validate
            // applies the bounds.
            challenge = Base64URLHelper.encodeToString(srcChallenge);
        }

    }

    public Transaction[] getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction[] transaction) {
        this.transaction = transaction;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * Sets the app id.
     * 
     * @param appId
     */
    public void setAppID(String appId) {
        // Needs a header. The no-argument constructor leaves it null until fromJSON or setHeader
        // sets one.
        this.header.setAppID(appId);
    }

}
