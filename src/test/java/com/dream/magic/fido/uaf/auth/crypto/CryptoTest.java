/*
 * Compares this package's SEED Cipher and the sign package's Signature with Bouncy Castle and the
 * JDK as references. Each SEED case encrypts with Cipher, rebuilds the same operation from Bouncy
 * Castle's SEEDEngine and requires byte-equal output, then feeds bad cipher text and expects
 * AlgorithmException. The RSA case makes one JDK key pair, passes its X.509 encoding through
 * RSASSA_PSS_SHA256.getDerPublicKey, and runs the verify helper over genuine and hand-forged
 * signatures.
 */
package com.dream.magic.fido.uaf.auth.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dream.magic.fido.uaf.auth.crypto.sign.AlgorithmException;
import com.dream.magic.fido.uaf.auth.crypto.sign.Signature;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class CryptoTest {
    /**
     * Sixteen ASCII characters, so a 16-byte key, the 128-bit size SEED uses.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /** As 001's KSignedDataUtill calls it: no IV given, so CBC runs over CryptoIVInfo's IV. */
    @Test
    public void seedCbcMatchesBouncyCastleAndDecrypts() throws Exception {
        // 19 bytes: PKCS5 padding adds 13 bytes of 0x0D to reach two 16-byte blocks, so the cipher
        // text is 32 bytes long.
        byte[] input = "twenty bytes of rnd".getBytes();
        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding");
        seed.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] cipherText = seed.doFinal(input);

        BufferedBlockCipher bc = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        bc.init(true, new ParametersWithIV(new KeyParameter(KEY), new CryptoIVInfo().getIVValue()));
        byte[] expected = new byte[bc.getOutputSize(input.length)];
        // For 19 input bytes processBytes writes the first full block, so n = 16, and keeps 3
        // bytes buffered; doFinal pads those and writes them at offset n, filling the 32 bytes
        // getOutputSize reserved.
        int n = bc.processBytes(input, 0, input.length, expected, 0);
        bc.doFinal(expected, n);
        assertArrayEquals(expected, cipherText);

        // Reusing the same Cipher in decrypt mode must strip the padding and give back exactly the
        // 19 input bytes.
        seed.init(Cipher.DECRYPT_MODE, KEY);
        assertArrayEquals(input, seed.doFinal(cipherText));
    }

    @Test
    public void seedEcbMatchesBouncyCastleAndBadInputFails() throws Exception {
        byte[] block = "exactly16bytes!!".getBytes();
        Cipher seed = Cipher.getInstance("SEED/ECB/NoPadding");
        // ECB uses no IV, so passing a zero IV must leave the output equal to one raw SEEDEngine
        // block.
        seed.init(Cipher.ENCRYPT_MODE, KEY, new byte[16]);
        byte[] expected = new byte[16];
        SEEDEngine engine = new SEEDEngine();
        engine.init(true, new KeyParameter(KEY));
        engine.processBlock(block, 0, expected, 0);
        assertArrayEquals(expected, seed.doFinal(block));

        Cipher cbc = Cipher.getInstance("SEED/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, KEY);
        expectFailure(cbc, Arrays.copyOf(expected, 15)); // not whole blocks
        expectFailure(cbc, expected); // last byte is no PKCS5 padding
        // Asking for an RSA transformation must fail already in getInstance with
        // AlgorithmException.
        try {
            Cipher.getInstance("RSA/ECB/PKCS5Padding");
            fail("RSA has no Cipher here");
        } catch (AlgorithmException expectedException) {
        }
    }

    /**
     * Passes only if doFinal throws AlgorithmException: a normal return reaches fail, and any
     * other exception type propagates and fails the test.
     */
    private static void expectFailure(Cipher cipher, byte[] input) {
        try {
            cipher.doFinal(input);
            fail("decrypted bad input");
        } catch (AlgorithmException expected) {
        }
    }

    /** PKCS#1 v1.5 verify: a JDK SHA256withRSA signature passes; another DigestInfo or non-FF padding does not. */
    @Test
    public void rsaPkcs1VerifyChecksDigestInfoAndPadding() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        byte[] pub = RSASSA_PSS_SHA256.getDerPublicKey(kp.getPublic().getEncoded());
        byte[] msg = "message".getBytes();
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(msg);
        assertTrue(verify("SHA256WithRSA", pub, msg, jdk.sign()));

        // The same hash under SHA-512/256's DigestInfo prefix (its OID ends in 06, not 01).
        byte[] t = new byte[51];
        // t is a 19-byte DigestInfo header followed by the 32-byte hash, 51 bytes; NONEwithRSA
        // pads and signs t as given, without wrapping it in another DigestInfo.
        System.arraycopy(new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
                0x02, 0x06, 0x05, 0x00, 0x04, 0x20 }, 0, t, 0, 19);
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(msg), 0, t, 19, 32);
        jdk = java.security.Signature.getInstance("NONEwithRSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(t);
        assertFalse(verify("SHA256WithRSA", pub, msg, jdk.sign()));

        // A correct DigestInfo and hash behind padding of 0x5A bytes instead of 0xFF.
        byte[] em = new byte[256];
        // Layout of the 256-byte block for a 2048-bit key: em[0] = 0, em[1] = 1, bytes 2 to 203
        // hold 0x5A, em[204] stays 0 as the separator, the header fills 205 to 223 and the hash
        // fills 224 to 255.
        Arrays.fill(em, 2, 204, (byte) 0x5A);
        em[1] = 1;
        System.arraycopy(new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
                0x02, 0x01, 0x05, 0x00, 0x04, 0x20 }, 0, em, 205, 19);
        System.arraycopy(t, 19, em, 224, 32);
        javax.crypto.Cipher raw = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding");
        // RSA with no padding under the private key applies the raw private-key operation, so the
        // result is a signature over exactly em.
        raw.init(javax.crypto.Cipher.ENCRYPT_MODE, kp.getPrivate());
        try {
            // A refusal may come as false or as AlgorithmException; either passes.
            assertFalse(verify("SHA256WithRSA", pub, msg, raw.doFinal(em)));
        } catch (AlgorithmException expected) {
        }

        // PSS: an all-zero signature is refused, not an index error.
        assertFalse(verify("SHA256withRSAandMGF1", pub, msg, new byte[256]));

        // Signed as SHA256WithRSA: PKCS#1 v1.5, which the JDK and this class's own verify accept.
        Signature signer = Signature.getInstance("SHA256WithRSA");
        // initSign here takes the PKCS#8 encoding of the JDK private key.
        signer.initSign(kp.getPrivate().getEncoded());
        signer.update(msg);
        byte[] signature = signer.sign();
        assertTrue(verify("SHA256WithRSA", pub, msg, signature));
        jdk = java.security.Signature.getInstance("SHA256withRSA");
        jdk.initVerify(kp.getPublic());
        jdk.update(msg);
        assertTrue(jdk.verify(signature));
    }

    private static boolean verify(String alg, byte[] pub, byte[] msg, byte[] sig) throws AlgorithmException {
        // Each call gets a fresh instance and runs initVerify, update and verify in that order, so
        // no state from one case carries into the next.
        Signature verifier = Signature.getInstance(alg);
        verifier.initVerify(pub);
        verifier.update(msg);
        return verifier.verify(sig);
    }
}
