package com.dream.magic.fido.uaf.auth.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.dream.magic.fido.uaf.auth.crypto.sign.AlgorithmException;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class CryptoTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /** As 001's KSignedDataUtill calls it: no IV given, so CBC runs over CryptoIVInfo's IV. */
    @Test
    public void seedCbcMatchesBouncyCastleAndDecrypts() throws Exception {
        byte[] input = "twenty bytes of rnd".getBytes();
        Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding");
        seed.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] cipherText = seed.doFinal(input);

        BufferedBlockCipher bc = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        bc.init(true, new ParametersWithIV(new KeyParameter(KEY), new CryptoIVInfo().getIVValue()));
        byte[] expected = new byte[bc.getOutputSize(input.length)];
        int n = bc.processBytes(input, 0, input.length, expected, 0);
        bc.doFinal(expected, n);
        assertArrayEquals(expected, cipherText);

        seed.init(Cipher.DECRYPT_MODE, KEY);
        assertArrayEquals(input, seed.doFinal(cipherText));
    }

    @Test
    public void seedEcbMatchesBouncyCastleAndBadInputFails() throws Exception {
        byte[] block = "exactly16bytes!!".getBytes();
        Cipher seed = Cipher.getInstance("SEED/ECB/NoPadding");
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
        try {
            Cipher.getInstance("RSA/ECB/PKCS5Padding");
            fail("RSA has no Cipher here");
        } catch (AlgorithmException expectedException) {
        }
    }

    private static void expectFailure(Cipher cipher, byte[] input) {
        try {
            cipher.doFinal(input);
            fail("decrypted bad input");
        } catch (AlgorithmException expected) {
        }
    }
}
