/*
 * Serializes a key handle's parts into one length-prefixed byte layout, encrypts it with a wrap
 * key, and parses the decrypted layout back. The layout is a key type byte, a one-byte token
 * length and the access token, a two-byte length and the bio-encrypted key, then for type 2 a
 * two-byte length and the PIN-encrypted key, for type 3 that PIN block plus a two-byte length and
 * the plain private key, and last the user name and key id with one-byte lengths.
 * generateKeyHandle writes this layout and restoreRawKeyHandle reads it into a new instance, so
 * the two must change together.
 */
package com.dream.magic.fido.authenticator.common.auth.utility;

import android.content.Context;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * KeyHandle에 대한 자료 구조 및 생성, 복원하는 method를 담은 class
 *
 */
public class RawKeyHandle {

    private static final String TAG = RawKeyHandle.class.getSimpleName();
    // keyhandle에 저장할 user Name 정보
    byte[] userName;

    // KeyHandle ID
    byte[] keyId;

    // Encrypted User Private Key (Bio)
    byte[] uPriKeyEncBio;

    // User Private Key Encrypted with PIN
    byte[] uPriKeyEnPW;

    // User Private Key
    byte[] uPriKey;

    // KHAccessToken
    byte[] kHAccessToken;

    /**
     * Set only through setKeyType, as restore does; generateKeyHandle ignores it and derives the
     * type from which key arrays are present.
     */
    int keyType;

    /**
     *
     * WrapKey로 암호화된 rawkeyhandle의 값을 복호화해서 RawKeyHandle로 복원한다. <br>
     *
     * @param   context : 복호화에 사용하는 Android Context
     * @param   encDeviceGeneratedWrapKey : 암호화된 wrap key 값
     * @param   encRawKeyHandle : 암호화된 RawKeyHandle 값
     * @exception   AuthException: 복호화 또는 길이 조회에 실패할 경우
     * @return  복원된 RawKeyHandle
     */
    public static RawKeyHandle restoreRawKeyHandle(Context context, byte[] encDeviceGeneratedWrapKey, byte[] encRawKeyHandle) throws AuthException {
        byte[] decryptedData = null;
        try {
            // A decryption failure is logged and the same AuthException rethrown, so callers see
            // the original cause; each later length read and the final encryption follow the same
            // pattern.
            decryptedData = CryptoHelper.decryptwithWrapKey(context, encDeviceGeneratedWrapKey, encRawKeyHandle);
        } catch (AuthException e) {
            e.printStackTrace();
            FAuthLog.error(TAG, "RawKeyHandle\uc744 \ubcf5\uc6d0\ud558\ub294\ub370 \uc2e4\ud328\ud568");
            throw e;
        }
        byte[] bioKey = null, pinKey = null, privateKey = null;
        // 첫 바이트는 key type, 다음 바이트는 kHAccessToken 길이
        int keyType = decryptedData[0];
        // Lengths here are signed bytes, so a token longer than 127 bytes would read back
        // negative; tokens, user names and key ids must stay within 127 bytes to round-trip.
        byte lenkHAccessToken = decryptedData[1];
        byte[] kHAccessToken = ByteHelper.copyByteArray(decryptedData, 2,
                lenkHAccessToken);
        // For type 1 with a 32-byte token, 100-byte bio key, 5-byte user name and 16-byte key id:
        // bio length at offset 34, bio key at 36 to 135, name length at 136, name at 137 to 141,
        // key id length at 142, key id at 143 to 158, 159 bytes in all.
        int offset = 2 + lenkHAccessToken;
        short lenBioKey = 0;
        try {
            lenBioKey = TLVHelper.getShortValue(decryptedData, offset);
        } catch (AuthException e) {
            e.printStackTrace();
            FAuthLog.error(TAG, "\uac1c\uc778\ud0a4 \ud06c\uae30\ub97c \uc870\ud68c\ud558\ub294\ub370 \uc2e4\ud328\ud568");
            throw e;
        }
        // The two-byte length just read is skipped before the key bytes are copied.
        offset += 2;
        bioKey = ByteHelper.copyByteArray(decryptedData, offset, lenBioKey);
        offset += lenBioKey;
        short lenPinKey = 0;
        // Type 2 adds the PIN-encrypted key after the bio key; type 1 has no extra block and goes
        // straight to the user name.
        if (keyType == 2) {
            try {
                lenPinKey = TLVHelper.getShortValue(decryptedData, offset);
            } catch (AuthException e) {
                e.printStackTrace();
                FAuthLog.error(TAG, "\uac1c\uc778\ud0a4 \ud06c\uae30\ub97c \uc870\ud68c\ud558\ub294\ub370 \uc2e4\ud328\ud568");
                throw e;
            }
            offset += 2;
            pinKey = ByteHelper.copyByteArray(decryptedData, offset, lenPinKey);
            offset += lenPinKey;
        }

        // Type 3 reads a PIN block exactly as type 2 does and then a plain private key block, in
        // the order generateKeyHandle writes them.
        if (keyType == 3) {
            short lenPrivateKey = 0;
            try {
                // The PIN length is read into lenPinKey; lenPrivateKey serves only the block that
                // follows.
                lenPinKey = TLVHelper.getShortValue(decryptedData, offset);
            } catch (AuthException e) {
                e.printStackTrace();
                FAuthLog.error(TAG, "\uac1c\uc778\ud0a4 \ud06c\uae30\ub97c \uc870\ud68c\ud558\ub294\ub370 \uc2e4\ud328\ud568");
                throw e;
            }
            offset += 2;
            pinKey = ByteHelper.copyByteArray(decryptedData, offset, lenPinKey);
            offset += lenPinKey;

            try {
                lenPrivateKey = TLVHelper.getShortValue(decryptedData, offset);
            } catch (AuthException e) {
                e.printStackTrace();
                FAuthLog.error(TAG, "\uac1c\uc778\ud0a4 \ud06c\uae30\ub97c \uc870\ud68c\ud558\ub294\ub370 \uc2e4\ud328\ud568");
                throw e;
            }
            offset += 2;
            privateKey = ByteHelper.copyByteArray(decryptedData, offset, lenPrivateKey);
            offset += lenPrivateKey;
        }

        // keyhandle에 저장된 사용자 이름, key id
        int lenUserName = decryptedData[offset];
        offset++;

        // User name and key id come last, after whichever key blocks the type selected, so offset
        // must already be past those blocks here.
        byte[] userName = ByteHelper.copyByteArray(decryptedData, offset, lenUserName);
        offset += lenUserName;
        int lenKeyId = decryptedData[offset];
        offset++;
        byte[] keyID = ByteHelper.copyByteArray(decryptedData, offset, lenKeyId);

        // 복원된 값으로 RawKeyHandle 생성
        RawKeyHandle kh = new RawKeyHandle();
        kh.setKHAccessToken(kHAccessToken);
        kh.setEncBioPrivKey(bioKey);

        // Optional keys are set only when their block was present, so a type 1 handle leaves the
        // PIN and private key fields null.
        if (pinKey != null) kh.setEncPWPrivKey(pinKey);
        if (privateKey != null) kh.setUserPrivKey(privateKey);

        kh.setUserName(userName);
        kh.setKeyId(keyID);
        kh.setKeyType(keyType);

        return kh;
    }

    /**
     * Builds the layout from the current fields and returns it encrypted with the wrap key;
     * kHAccessToken, uPriKeyEncBio, userName and keyId must be set, since their lengths are read
     * unconditionally.
     */
    public byte[] generateKeyHandle(Context context, byte[] encDeviceGeneratedWrapKey) throws AuthException {

        short lenPrivBio = 0;
        short lenPrivPin = 0;
        short lenPrivate = 0;
        byte[] typeByte = {1};

        byte lenkHAccessToken = (byte) kHAccessToken.length;

        // PIN으로 암호화된 개인키가 있으면 key type 2
        if (uPriKeyEnPW != null) {
            // Type starts at 1; a PIN-encrypted key makes it 2, and a plain private key then
            // overrides it to 3, so with both set the handle is type 3.
            byte[] typetemp = {2};
            typeByte = typetemp;
            lenPrivPin = (short) uPriKeyEnPW.length;
        }

        // 개인키가 있으면 key type 3
        if (uPriKey != null) {
            byte[] typetemp = {3};
            typeByte = typetemp;
            lenPrivate = (short) uPriKey.length;
        }

        // Two-byte key lengths come from a cast to short, so keys must stay within 32767 bytes.
        lenPrivBio = (short) uPriKeyEncBio.length;

        byte lenUserName = (byte) userName.length;
        byte lenKeyId = (byte) keyId.length;

        byte[] tlenkHAccessToken = {lenkHAccessToken};

        byte[] priBio = TLVHelper.convertBytes(lenPrivBio);

        byte[] priPin = null;
        byte[] priPri = null;
        if (lenPrivPin != 0)
            priPin = TLVHelper.convertBytes(lenPrivPin);
        byte[] priByte = {lenUserName};
        byte[] priuKeyId = {lenKeyId};

        byte[] rawKeyHandle = null;
        // Each branch's array order must match the reads in restoreRawKeyHandle for the same type;
        // type 3 places the PIN block before the plain key block.
        if (typeByte[0] == 2)
            rawKeyHandle = ByteHelper.mergeMultipleByteArray(new byte[][]{
                    typeByte, tlenkHAccessToken, kHAccessToken, priBio,
                    uPriKeyEncBio, priPin, uPriKeyEnPW, priByte,
                    userName, priuKeyId, keyId});
        else if (typeByte[0] == 3) {
            if (lenPrivate != 0)
                priPri = TLVHelper.convertBytes(lenPrivate);

            rawKeyHandle = ByteHelper.mergeMultipleByteArray(new byte[][]{
                    typeByte, tlenkHAccessToken, kHAccessToken, priBio,
                    uPriKeyEncBio, priPin, uPriKeyEnPW, priPri, uPriKey,
                    priByte, userName, priuKeyId, keyId});
        } else {
            rawKeyHandle = ByteHelper.mergeMultipleByteArray(new byte[][]{
                    typeByte, tlenkHAccessToken, kHAccessToken, priBio,
                    uPriKeyEncBio, priByte, userName, priuKeyId, keyId});
        }
        byte[] encryptedData = null;
        try {
            encryptedData = CryptoHelper.encryptwithWrapKey(context, encDeviceGeneratedWrapKey, rawKeyHandle);
        } catch (AuthException e) {
            e.printStackTrace();
            FAuthLog.error(TAG, "RawKeyhandle\uc744 \uc554\ud638\ud654\ud558\ub294\ub370 \uc2e4\ud328\ud568");
            throw e;
        }
        return encryptedData;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public byte[] getKHAccessToken() {
        return kHAccessToken;
    }

    public byte[] getUserName() {
        return userName;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setKHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

    public void setUserName(byte[] userName) {
        this.userName = userName;
    }

    public void setUserPrivKey(byte[] uPrivKey) {
        this.uPriKey = uPrivKey;
    }

    public byte[] getUserPrivKey() {
        return uPriKey;
    }

    public void setEncBioPrivKey(byte[] uPrivKey) {
        this.uPriKeyEncBio = uPrivKey;
    }

    public byte[] getEncBioPrivKey() {
        return uPriKeyEncBio;
    }

    public void setEncPWPrivKey(byte[] uPrivKey) {
        this.uPriKeyEnPW = uPrivKey;
    }

    public byte[] getEncPWPrivKey() {
        return uPriKeyEnPW;
    }


    /**
     * Prints the token, the user name, the key id and, after the uPrivKey label, uPriKeyEncBio;
     * the PIN-encrypted and plain private keys are not printed.
     */
    @Override
    public String toString() {
        return "RawKeyHandle [kHAccessToken=" + Arrays.toString(kHAccessToken)
                + ", uPrivKey=" + Arrays.toString(uPriKeyEncBio)
                + ", userName=" + Arrays.toString(userName) + ", keyId="
                + Arrays.toString(keyId) + "]";
    }


}
