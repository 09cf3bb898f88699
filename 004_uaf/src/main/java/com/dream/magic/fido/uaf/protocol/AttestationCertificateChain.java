package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

/**
 * Class represents method ad its functionality.<br>
 * 
 * 
 */
public class AttestationCertificateChain {

    private String[] attCerts;

    /**
     * Methods to initialize member fields
     * 
     * @param certificates
     */
    public AttestationCertificateChain(byte[][] certificates) {
        attCerts = new String[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            // Each certificate is held as Base64URL text. For example, a 3-byte certificate
            // becomes 4 characters.
            attCerts[i] = Base64URLHelper.encodeToString(certificates[i]);
        }
    }

    /**
     * Methods to get JSON String
     * 
     * @param chainjson
     * @return attestation chain object
     * @throws UAFException
     */
    public AttestationCertificateChain fromJSON(String chainjson)
            throws UAFException {
        // Ignores this instance and returns a new one that Gson fills from the attCerts field of
        // the JSON.
        return GJson.gson.fromJson(chainjson, AttestationCertificateChain.class);
    }

    public String[] getAttCerts() {
        return this.attCerts;
    }

    /**
     * Methods to get Byte arrays of certification
     * 
     * @return certification byte array
     */
    public byte[][] toBytes() {
        // attCerts must not be null. Gson leaves it null when the JSON has no attCerts field.
        byte[][] result = new byte[attCerts.length][];

        for (int i = 0; i < attCerts.length; i++) {
            // Reverses the constructor's encoding and keeps the chain order.
            result[i] = Base64URLHelper.decode(attCerts[i]);
        }
        return result;
    }

    /**
     * Methods to get JSON String
     * 
     * @return converted JSON String
     */
    public String toJSON() {
        String chainjson = GJson.gson.toJson(this);
        return chainjson;
    }
}
