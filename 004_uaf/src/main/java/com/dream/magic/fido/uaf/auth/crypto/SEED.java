/*
 * Holds all input until doFinal and only then encrypts or decrypts it in one pass. init stores the
 * key, mode and IV and clears the buffer, and update only appends. doFinal pads on encryption,
 * checks that the length is a whole number of 16-byte blocks, runs every block through a new
 * engine, and unpads on decryption.
 */
package com.dream.magic.fido.uaf.auth.crypto;

import com.dream.magic.fido.uaf.auth.crypto.sign.AlgorithmException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;

/**
 * SEED block cipher (16-byte key and block) in CBC or ECB mode; the block work is BouncyCastle's
 * SEEDEngine, the padding is Cipher's. Without an IV, CBC uses CryptoIVInfo's IV.
 */
public class SEED extends Cipher {
    private byte[] iv;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public SEED() {
        blockSize = 16;
        algorithmName = "SEED";
    }

    @Override
    public void init(int opmode, byte[] key) throws AlgorithmException {
        // Without an IV, CryptoIVInfo supplies one.
        init(opmode, key, new CryptoIVInfo().getIVValue());
    }

    @Override
    public void init(int opmode, byte[] key, byte[] iv) throws AlgorithmException {
        super.init(opmode, key, iv);
        this.iv = iv;
        // Clearing here drops any data left from an unfinished earlier operation.
        buffer.reset();
    }

    @Override
    public void update(byte[] input) throws AlgorithmException {
        buffer.write(input, 0, input.length);
    }

    @Override
    public byte[] doFinal(byte[] input) throws AlgorithmException {
        if (input != null)
            update(input);
        byte[] data = buffer.toByteArray();
        // The buffer is emptied right away, so the next operation starts fresh even if this one
        // throws.
        buffer.reset();
        boolean encrypt = opMode == ENCRYPT_MODE;
        if (encrypt)
            data = pad(data);
        // Checked after padding, so only decryption can reach this with bad input; 20 ciphertext
        // bytes, for example, are rejected.
        if (data.length == 0 || data.length % blockSize != 0)
            throw new AlgorithmException("Invalid data length");

        // A new engine for each call means the CBC chain starts again from the stored IV on every
        // doFinal.
        BlockCipher engine = new SEEDEngine();
        CipherParameters params = new KeyParameter(key);
        if (mode == CBCmode) {
            engine = CBCBlockCipher.newInstance(engine);
            params = new ParametersWithIV(params, iv);
        }
        byte[] out = new byte[data.length];
        try {
            engine.init(encrypt, params);
            for (int i = 0; i < data.length; i += blockSize)
                engine.processBlock(data, i, out, i);
        } catch (IllegalArgumentException e) {
            throw new AlgorithmException(e.getMessage());
        }
        return encrypt ? out : unpad(out);
    }
}
