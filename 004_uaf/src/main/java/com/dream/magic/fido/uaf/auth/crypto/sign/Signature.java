/*
 * Entry point for signature objects. getInstance matches names case-insensitively and returns an
 * RSASSA over SHA256, passing true only for the MGF1 name; other names throw. On a plain Signature
 * the init and update methods do nothing, sign returns null and verify returns true.
 */
package com.dream.magic.fido.uaf.auth.crypto.sign;

public class Signature {
    
    /**
     * Names match without regard to case. Each call builds and returns a new RSASSA.
     */
    public static Signature getInstance(String signatureAlgo) throws AlgorithmException{
        Signature instance;
        if (signatureAlgo.equalsIgnoreCase("SHA256WithRSA")){
            instance = new RSASSA(new SHA256(), false);
        }else if (signatureAlgo.equalsIgnoreCase("SHA256withRSAandMGF1")){
            instance = new RSASSA(new SHA256(), true);
        } else{
            throw new AlgorithmException("No such algorithm.");
        }
        return instance;
    }

    public void initSign(byte[] privKeyBytes) throws AlgorithmException {
    }

    public void initVerify(byte[] pubKeyBytes) throws AlgorithmException {
    }

    public void update(byte[] message) throws AlgorithmException {      
    }

    public byte[] sign() throws AlgorithmException {
        return null;
    }

    public boolean verify(byte[] sigBytes) throws AlgorithmException {
        return true;
    }
}
