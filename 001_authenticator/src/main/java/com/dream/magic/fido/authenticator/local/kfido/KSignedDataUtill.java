/*
 * Produces signatures and CMS SignedData with the JCAOS provider. getSignedData builds CMS from a
 * certificate and key, makeUnsignedAttr turns helper objects into an unsigned-attributes element,
 * and addUnSignedAttributes splices that element into the signer info and rewraps the result.
 * Separate helpers create a random 16-byte key, SEED-encrypt data under it, and RSA-encrypt the
 * key with a certificate's public key.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dreamsecurity.jcaos.cms.SignedData;
import com.dreamsecurity.jcaos.cms.SignedDataGenerator;
import com.dreamsecurity.jcaos.jce.provider.JCAOSProvider;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KSignedDataUtill {

    static {
        // Runs once at class load, before any method asks for a Signature or SignedData.
        JCAOSProvider.installProvider(false);
    }

    /**
     * Returns a raw signature, not CMS. The hash part of the certificate's signature algorithm is
     * joined to its public-key algorithm: "SHA256withRSA" with an RSA key stays "SHA256withRSA",
     * while the OID mapped to KCDSA gives "SHA256withKCDSA". A name without "with" makes substring
     * throw, and like any failure this returns null.
     */
    public byte[] getCryptSignedData(X509Certificate signCert, PKCS8PrivateKeyInfo pKey, byte[] baToSign) {
        byte[] baSigned = null;
        try {
            PrivateKey pri = pKey.getPrivateKey();

            String algName = signCert.getSigAlgName();
            algName = algName.substring(0, algName.indexOf("with"));

            String pubAlgName = signCert.getPublicKey().getAlgorithm();
            // kcdsa 공개키알고리즘 표준명
            if (pubAlgName.equals("1.2.410.200004.1.21")) {
                pubAlgName = "KCDSA";
            }
            algName = algName + "with" + pubAlgName;

            Signature sig = Signature.getInstance(algName);
            sig.initSign(pri);
            sig.update(baToSign);
            baSigned = sig.sign();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return baSigned;
    }

    /**
     * The content is embedded, and the hash name comes from getHashAlgFromSignAlg. The encoded
     * bytes are assigned before verify(), so a verification exception is only printed and the
     * bytes are still returned; earlier failures return null.
     */
    public byte[] getSignedData(X509Certificate signCert, PKCS8PrivateKeyInfo pKey, byte[] baToSign) {
        FAuthLog.debug(this.getClass().getSimpleName(), "====== in getSignedData ======");
        byte[] signedData = null;
        try {

            String algName = getHashAlgFromSignAlg(signCert);

            SignedDataGenerator gen = new SignedDataGenerator();
            gen.setContent(baToSign);

            SignedData signedData2 = gen.generate(signCert, pKey, algName);

            byte[] signedData2BaSingedData = null;
            signedData2BaSingedData = signedData2.getEncoded();

            signedData = signedData2BaSingedData;

            signedData2.verify();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return signedData;
    }

    /**
     * Concatenates each helper's serialize() output and wraps it in a SET. It then overwrites the
     * first tag byte with 0xa1, the context-specific [1] that a CMS SignerInfo uses for
     * unsignedAttrs; an empty list gives an empty [1].
     */
    public byte[] makeUnsignedAttr(ArrayList<AuthenticatorHelper> AuthenticatorHelper_tmp) throws IOException {
        byte ue[] = null;
        ByteArrayOutputStream sw = new ByteArrayOutputStream();

        for (int i = 0; i < AuthenticatorHelper_tmp.size(); i++) {
            sw.write(AuthenticatorHelper_tmp.get(i).serialize());
        }

        ue = DerUtil.wrapSet(sw.toByteArray());
        // [1] 태그로 변경
        ue[0] = (byte) 0xa1;
        return ue;
    }

    /**
     * Any exception while splicing gives null.
     */
    public byte[] addUnSignedAttributes(byte[] baSignedData, byte[] baUnSignedAttr) {
        byte[] baSignedDataAddUnSignedAttr = null;
        try {

            baSignedDataAddUnSignedAttr = composeSignedData(baSignedData, baUnSignedAttr);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return baSignedDataAddUnSignedAttr;
    }

    /**
     * Accepts a ContentInfo of two elements, the OID and an explicit [0]. That [0] is retagged as
     * a SEQUENCE so it can be split, and its single child, the SignedData, is split into fields.
     * Any other element count is treated as a bare SignedData already.
     */
    private byte[] composeSignedData(byte[] contents, byte[] unsignedAttr) throws IOException {

        byte[][] ds = DerUtil.splitSequence(contents);

        if (ds.length == 2) {
            ds[1][0] = 0x30;
            byte[][] ds_unw = DerUtil.splitSequence(ds[1]);
            ds = DerUtil.splitSequence(ds_unw[0]);
        }

        // Fewer than four fields only prints a warning; processing continues.
        if (ds.length < 4) // 반드시 4개 이상임
        {
            System.err.println(" error. data is not signed data. ");
        }


        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        // Copies every SignedData field except the last, which is taken to be signerInfos.
        for (int i = 0; i < ds.length - 1; i++) {
            bao.write(ds[i]);
        }

        // single signer
        byte[][] signer_infos_unw = DerUtil.splitSet(ds[ds.length - 1]);
        byte[][] signer_infos = DerUtil.splitSequence(signer_infos_unw[0]);

        ByteArrayOutputStream siW = new ByteArrayOutputStream();
        for (int i = 0; i < signer_infos.length; i++)
            siW.write(signer_infos[i]);

        siW.write(unsignedAttr);

        bao.write(DerUtil.wrapSet(DerUtil.wrapSequence(siW.toByteArray())));

        byte[] ct = DerUtil.wrapSequence(bao.toByteArray());

        ByteArrayOutputStream baow = new ByteArrayOutputStream();

        // Rewraps the result as a ContentInfo under the PKCS#7 signedData OID, so the output has
        // this outer form whichever form came in.
        baow.write(DerUtil.encodeOid("1.2.840.113549.1.7.2"));
        baow.write(DerUtil.wrapTag(ct, (byte) 0xa0));

        return DerUtil.wrapSequence(baow.toByteArray());
    }

    /**
     * A KCDSA key always gives SHA1. Otherwise the four listed names map to SHA1 or SHA256, and
     * any other name, such as "SHA384withRSA", is returned unchanged.
     */
    private String getHashAlgFromSignAlg(X509Certificate signCert) throws Exception {
        String algName = "";

        String pubAlgName = signCert.getPublicKey().getAlgorithm();
        // kcdsa 공개키알고리즘 표준명
        if (pubAlgName.equals("1.2.410.200004.1.21")) {
            algName = "SHA1";
        } else {
            algName = signCert.getSigAlgName();

            if ("SHA1withRSA".equalsIgnoreCase(algName) || "SHA1withKCDSA".equalsIgnoreCase(algName)) {
                algName = "SHA1";
            } else if ("SHA256withRSA".equalsIgnoreCase(algName) || "SHA256withKCDSA".equalsIgnoreCase(algName)) {
                algName = "SHA256";
            }

        }
        return algName;
    }

    // 대칭키는 -> id-seedCBC 사용
    public SecretKey getSymetricKey(String algName) throws Exception {
        String keyAlg = algName;
        byte[] raw = null;
        if (algName == null) {
            keyAlg = "SEED";
        }

        raw = new byte[128 / 8];
        SecureRandom rng = new SecureRandom();
        rng.nextBytes(raw);
        return new SecretKeySpec(raw, keyAlg);
    }

    /**
     * Encrypts input with SEED in CBC mode with PKCS5 padding, using the project's Cipher keyed by
     * the raw key bytes.
     */
    public byte[] getCryptoRandom(SecretKey key, byte[] input) throws Exception {
        com.dream.magic.fido.uaf.auth.crypto.Cipher c = com.dream.magic.fido.uaf.auth.crypto.Cipher.getInstance("SEED/CBC/PKCS5Padding");
        c.init(com.dream.magic.fido.uaf.auth.crypto.Cipher.ENCRYPT_MODE, key.getEncoded());

        byte[] cipherText = c.doFinal(input);

        return cipherText;
    }


    /**
     * Encrypts the raw key bytes under the public key of the certificate passed to init, so an RSA
     * certificate is required.
     */
    public byte[] getCryptoSymKey(java.security.cert.X509Certificate signCert, SecretKey key) throws Exception {

        byte[] encInputData = null;

        javax.crypto.Cipher cipher = null;
        cipher = javax.crypto.Cipher.getInstance("RSA");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, signCert);

        encInputData = cipher.doFinal(key.getEncoded());

        return encInputData;
    }
}
