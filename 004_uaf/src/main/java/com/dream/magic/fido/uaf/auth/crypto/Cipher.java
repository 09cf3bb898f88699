/*
 * Base block cipher with a factory that parses an "ALG/MODE/PADDING" transform string, plus shared
 * padding and unpadding logic. getInstance builds the concrete cipher, here only SEED, then sets
 * its chaining mode and padding type. The subclass provides blockSize, and the final pad and unpad
 * methods rely on that value.
 */
package com.dream.magic.fido.uaf.auth.crypto;

import com.dream.magic.fido.uaf.auth.crypto.sign.AlgorithmException;

public class Cipher {

    /**
     * Operation, chaining-mode and padding selectors are plain ints compared by value in the
     * fields below.
     */
    public static int ENCRYPT_MODE = 1;
    public static int DECRYPT_MODE = 2;

    public static int CBCmode = 1;
    public static int ECBmode = 2;

    public static int PKCS5Padding = 1;
    public static int SSLPadding = 2;
    public static int HashPadding = 3;
    public static int NoPadding = 4;
    public static int PKCS1Padding = 5;
    public static int OAEPWithSHA1AndMGF1Padding = 6;
    public static int OAEPWithSHA256AndMGF1Padding = 7;

    protected int mode;
    protected int opMode;
    /**
     * Instances that never call setPadType use PKCS5 padding.
     */
    private int padType = PKCS5Padding;
    protected byte[] key;
    protected String algorithmName;
    /**
     * pad and unpad both divide by this size and check lengths against it, so a subclass must set
     * it before either runs.
     */
    protected int blockSize;

    /**
     * Parts are split on "/" and matched case-insensitively. For example "seed/cbc/PKCS5Padding"
     * yields a SEED instance in CBC mode with PKCS5 padding. A transform with fewer than three
     * parts raises ArrayIndexOutOfBoundsException instead of AlgorithmException.
     */
    public static Cipher getInstance(String transform) throws AlgorithmException {
        String[] pars = transform.split("/");
        Cipher instance;

        if (pars[0].equalsIgnoreCase("SEED")) {
            instance = new SEED();
        } else {
            throw new AlgorithmException("not support algorithm");
        }

        if (pars[1].equalsIgnoreCase("CBC")) {
            instance.setMode(CBCmode);
        } else if (pars[1].equalsIgnoreCase("ECB")) {
            instance.setMode(ECBmode);
        } else {
            throw new AlgorithmException("not support mode");
        }

        // Only the PKCS5, SSL, Hash and None paddings are accepted here; PKCS1 and the OAEP
        // constants exist but are rejected with "not support padding type".
        if (pars[2].equalsIgnoreCase("PKCS5Padding")) {
            instance.setPadType(PKCS5Padding);
        } else if (pars[2].equalsIgnoreCase("SSLPadding")) {
            instance.setPadType(SSLPadding);
        } else if (pars[2].equalsIgnoreCase("HashPadding")) {
            instance.setPadType(HashPadding);
        } else if (pars[2].equalsIgnoreCase("NoPadding")) {
            instance.setPadType(NoPadding);
        } else if (pars[2].equalsIgnoreCase("NONE")) {
            instance.setPadType(NoPadding);
        }
        else
            throw new AlgorithmException("not support padding type");

        return instance;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void init(int opmode, byte[] key) throws AlgorithmException {
        this.opMode = opmode;
        this.key = key;
    }

    public void init(int opmode, byte[] key, byte[] iv) throws AlgorithmException {
        this.opMode = opmode;
        this.key = key;
    }

    public void update(byte[] input) throws AlgorithmException {

    }

    public byte[] doFinal(byte[] input) throws AlgorithmException {
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPadType(int padType) {
        this.padType = padType;
    }

    /**
     * The pad length is always between 1 and blockSize, so input already on a block boundary gets
     * a whole extra block. With blockSize 16 and 20 input bytes, 12 bytes are added: twelve 0x0C
     * bytes for PKCS5, twelve 0x0B bytes for SSL, or 0x80 followed by eleven zeros for Hash.
     */
    protected final byte[] pad(byte[] data) throws AlgorithmException {
        if (padType == NoPadding)
            return data;

        int originPosition = data.length;
        int numberOfPadding = blockSize - originPosition % blockSize;

        byte[] paddedData = null;
        paddedData = new byte[originPosition + numberOfPadding];
        System.arraycopy(data, 0, paddedData, 0, originPosition);

        if (padType == PKCS5Padding) {
            for (int i = 0; i < numberOfPadding; i++)
                paddedData[originPosition + i] = (byte) numberOfPadding;
        } else if (padType == SSLPadding) {
            for (int i = 0; i < numberOfPadding; i++)
                paddedData[originPosition + i] = (byte) (numberOfPadding - 1);
        } else if (padType == HashPadding) {
            // Hash padding marks the start of padding with 0x80, so unpad can find it by skipping
            // the trailing zeros.
            paddedData[originPosition] = (byte) 0x80;
            for (int i = 1; i < numberOfPadding; i++)
                paddedData[originPosition + i] = (byte) 0x00;
        } else {
            throw new AlgorithmException("Unknown padding type");
        }
        return paddedData;
    }

    /**
     * This reverses pad by reading the pad count from the tail, checking the length and pad bytes,
     * and returning a new array without the padding.
     */
    protected final byte[] unpad(byte[] data) throws AlgorithmException {
        if (padType == NoPadding)
            return data;

        int paddingNumber = 0;
        if (padType == PKCS5Padding) {
            // PKCS5 stores the count itself in each pad byte, while SSL stores count minus one, so
            // one is added back.
            paddingNumber = data[data.length - 1];
        } else if (padType == SSLPadding) {
            paddingNumber = data[data.length - 1] + 1;
        } else if (padType == HashPadding) {
            // The loop counts trailing zero bytes. The byte just before them must be 0x80, and it
            // is then counted as part of the padding.
            for (paddingNumber = 0; data[data.length - 1 - paddingNumber] == 0; paddingNumber++) ;
            if (data[data.length - 1 - paddingNumber] != (byte) 0x80) {
                throw new AlgorithmException("Invalid padding data");
            }
            paddingNumber = paddingNumber + 1;
        } else {
            throw new AlgorithmException("Unknown padding type");
        }

        if (data.length % blockSize != 0) {
            throw new AlgorithmException("Invalid encrypted data");
        }

        if (padType == PKCS5Padding || padType == SSLPadding) {
            int i = 0;
            // A count outside 1 to blockSize cannot have come from pad, so it is rejected before
            // any bytes are stripped.
            if (paddingNumber > blockSize || paddingNumber <= 0)
                throw new AlgorithmException("Decryption fail");

            if (padType == PKCS5Padding) {
                for (i = 0; i < paddingNumber; i++) {
                    if (data[data.length - 1 - i] != paddingNumber)
                        break;
                }
            } else if (padType == SSLPadding) {
                for (i = 0; i < paddingNumber; i++) {
                    if ((data[data.length - 1 - i] + 1) != paddingNumber)
                        break;
                }
            }
            // The loop stops early at the first pad byte that disagrees. With 32 bytes whose last
            // 12 bytes are all 0x0C, i reaches 12 and 20 bytes are kept.
            if (i != paddingNumber) {
                throw new AlgorithmException("Invalid padding data");
            }
        }

        byte[] origData;
        origData = new byte[data.length - paddingNumber];
        System.arraycopy(data, 0, origData, 0, data.length - paddingNumber);
        return origData;
    }
}
