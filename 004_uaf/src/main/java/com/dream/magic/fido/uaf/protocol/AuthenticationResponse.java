/*
 * Holds one UAF authentication response: an operation header set to the "Auth" op, a final
 * challenge parameters string, and a list of signed assertions. On the wire it is always a JSON
 * array with one element, written by toJSON and read back by fromJSON through the shared GJson
 * instance. After parsing, validate checks the header, the final challenge parameters and every
 * assertion. getFCPHash gives the SHA-256 digest of the final challenge parameters string.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.ObjectCheck;

import java.util.ArrayList;

/**
 * Class represents methods and its functionality.<br>
 * 
 *
 */
public class AuthenticationResponse implements UAFObject {
    private OperationHeader header;
    /**
     * Kept exactly as received, because getFCPHash hashes this string.
     */
    private String fcParams;
    private ArrayList<AuthenticatorSignAssertion> assertions;

    public AuthenticationResponse() {
    }

    /** Methods to initialize member fields */
    public AuthenticationResponse(int major, int minor) {
        this.header = new OperationHeader();
        this.header.setVersion(major, minor);
        this.header.setOp("Auth");
        this.assertions = new ArrayList<AuthenticatorSignAssertion>();
    }

    /**
     * Copies the list into a new array of the same size, so the caller gets a separate array
     * holding the same assertion objects.
     */
    public AuthenticatorSignAssertion[] getAssertions() {
        return this.assertions.toArray(new AuthenticatorSignAssertion[this.assertions.size()]);
    }
    
    public ArrayList<AuthenticatorSignAssertion> getAssertionList() {
        return this.assertions;
    }

    /** Methods to add the given assertions */
    public void setAssertion(AuthenticatorSignAssertion[] sas) {
        // Adds each assertion to the end of the current list in array order. The list is not
        // cleared first, and duplicates are kept.
        for (int i = 0; i < sas.length; i++) {
            assertions.add(sas[i]);
        }
    }

    public void addAssertion(AuthenticatorSignAssertion asa) {
        this.assertions.add(asa);
    }

    public String getFCParams() {
        return this.fcParams;
    }

    /**
     * This is used to verify data
     * 
     * @throws InvalidException
     */
    @Override
    public void validate() throws InvalidException {
        ObjectCheck oc = new ObjectCheck(getClass().getName());

        oc.setObject(this.header);
        oc.nullCheck();
        this.header.validate();

        // Checks run in order: header, then fcParams, then assertions. The first failure stops
        // validation.
        oc.setObject(this.fcParams);
        oc.nullCheck();
        oc.emptyCheck();

        // A missing list gives code -9 and an empty list gives code -8. Otherwise each assertion's
        // own validate runs in list order.
        if (this.assertions == null) {
            throw new InvalidException(-9, getClass().getName());
        } else {
            if (this.assertions.size() == 0) {
                throw new InvalidException(-8, getClass().getName());
            }

            for (int i = 0; i < this.assertions.size(); i++) {
                assertions.get(i).validate();
            }
        }
    }

    /** Methods to get the Operation Header object */
    public OperationHeader getHeader() {
        return header;
    }

    public void setHeader(OperationHeader header) {
        this.header = header;
    }

    public String getFcParams() {
        return fcParams;
    }

    public void setFcParams(String fcParams) {
        this.fcParams = fcParams;
    }

    public void setAppID(String authAppID) {
        this.header.setAppID(authAppID);
    }

    /**
     * Methods to get Hash values of FCP data
     * 
     * @return fcpHash
     */
    public byte[] getFCPHash() {
        byte[] fcpHash = null;
        try {
            // getBytes uses the platform default charset. If hashing throws AuthException, the
            // exception is only printed and null is returned.
            fcpHash = CryptoHelper.hashWithSHA256(this.fcParams.getBytes());
        } catch (AuthException e1) {
            e1.printStackTrace();
        }
        return fcpHash;
    }

    /**
     * Methods used to convert this object to a JSON string
     * 
     * @return UAF Authentication Response in JSON string
     */
    @Override
    public String toJSON() {
        // Wraps this object in a one-element array so the JSON has the array shape that fromJSON
        // expects.
        AuthenticationResponse[] authResponse = new AuthenticationResponse[1];
        authResponse[0] = this;
        return GJson.gson.toJson(authResponse);
    }

    /**
     * Methods used to read the member fields from a JSON string
     * 
     * @param dataPackage
     */
    @Override
    public void fromJSON(String dataPackage) throws InvalidException {
        AuthenticationResponse[] authResponse = GJson.gson.fromJson(dataPackage, AuthenticationResponse[].class);
        ObjectCheck oc = new ObjectCheck(getClass().getName());
        // A null or empty parsed array is passed to the null check as null. Only element 0 is
        // used, and any further elements are ignored.
        oc.setObject(authResponse == null || authResponse.length == 0 ? null : authResponse[0]);
        oc.nullCheck();
        AuthenticationResponse innerAuthResponse = authResponse[0];
        // Replaces all three fields with those of the parsed element. The assertion list is the
        // parsed one itself.
        this.header = innerAuthResponse.getHeader();
        this.fcParams = innerAuthResponse.getFcParams();
        this.assertions = innerAuthResponse.getAssertionList();
    }
}
