/*
 * Static crypto utilities for the authenticator: random tokens and wrap keys, SHA-256 and HMAC
 * digests, AES wrapping of data under a wrap key, and RSASSA-PSS key, public-key and signature
 * handling selected by a numeric algorithm code. Every failure surfaces as AuthException. The wrap
 * and unwrap methods derive their IV the same way, so data encrypted by one is only readable by
 * the other.
 */
package com.dream.magic.fido.uaf.auth.crypto;

import android.content.Context;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.Lotto;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {


    /**
     * The 32 random bytes come from SHA1PRNG. If that provider is missing, the stack trace is
     * printed and AuthException is thrown, so the method never returns null.
     */
    public static byte[] generateUserVerificationToken() throws AuthException
    {
        try
        {
            SecureRandom random = SecureRandom.getInstance(CryptoConst.ALG_SHA1PRNG);
            byte[] keyHandleAccessToken = new byte[32];

            random.nextBytes(keyHandleAccessToken);

            return keyHandleAccessToken;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        throw new AuthException("사용자 검증 토큰 생성에 실패함");
    }


    /**
     * The caller's array is filled in place, so its length decides how many random bytes are
     * produced; an empty array succeeds with nothing written.
     */
    public static void generateRandom(byte[] random) throws AuthException
    {
        try
        {
            SecureRandom Random = SecureRandom.getInstance(CryptoConst.ALG_SHA1PRNG);
            Random.nextBytes(random);
            return;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        throw new AuthException("Random 넘버 생성에 실패함");
    }


    public static byte[] hashWithSHA256(byte[] data) throws AuthException
    {
        try
        {
            MessageDigest sh = MessageDigest.getInstance(CryptoConst.ALG_SHA_256);
            sh.update(data);
            return sh.digest();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new AuthException("SHA256 알고리즘이 존재하지 않아 해시 생성에 실패함");
        }
    }



    /**
     * The key bytes are UTF-8, but the message uses the platform default charset. The 32-byte MAC
     * is returned as a Base64URL string, and any exception becomes AuthException.
     */
    public static String hmacWithSHA256(String message, String secretKey) throws AuthException
    {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), CryptoConst.ALG_HmacSHA256);
            Mac mac = Mac.getInstance(CryptoConst.ALG_HmacSHA256);
            mac.init(keySpec);
            byte[] result = mac.doFinal(message.getBytes());
            return Base64URLHelper.encodeToString(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        throw new AuthException("SHA256으로 HMAC을 구하는데 실패함");
    }


    //wrapkey로 데이타 암호화
    public static byte[] encryptwithWrapKey(Context context, byte[] wrapKey, byte[] data) throws AuthException
    {
        //SecretkeySpec 만들기
        SecretKeySpec wrapKeySpec = new SecretKeySpec(wrapKey, 0, wrapKey.length, CryptoConst.ALG_AES);

        // The IV is read through Lotto with the same name and argument as in decryptwithWrapKey.
        // Both methods must keep this lookup identical, or data wrapped here cannot be unwrapped.
        Lotto lotto = new Lotto("crypto_spec");
        byte[] ivByteString = lotto.getLotto(context,"HxEAChsDCR0MAhoHAh0OHw==");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByteString);

        //암호화
        javax.crypto.Cipher cipher;
        try {
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, wrapKeySpec, ivParameterSpec);
            // CBC with PKCS5 padding rounds the output up to the next 16-byte multiple, so 20
            // input bytes give 32 bytes and 16 input bytes give 32 bytes.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AuthException("WrapKey로 데이타를 암호화하는데 실패함");
        }
    }


    //wrapkey로 데이타 복호화
    public static byte[] decryptwithWrapKey(Context context, byte[] wrapKey, byte[] data) throws AuthException
    {
        //SecretkeySpec 만들기
        SecretKeySpec wrapKeySpec = new SecretKeySpec(wrapKey, 0, wrapKey.length, CryptoConst.ALG_AES);

        Lotto lotto = new Lotto("crypto_spec");
        byte[] ivByteString = lotto.getLotto(context,"HxEAChsDCR0MAhoHAh0OHw==");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByteString);

        //복호화
        javax.crypto.Cipher cipher;
        try {
            cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, wrapKeySpec, ivParameterSpec);
            // A wrong key, a different IV or corrupted ciphertext usually fails the padding check,
            // which surfaces as AuthException rather than as garbage output.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AuthException("WrapKey로 데이타를 복호화하는데 실패함");
        }
    }


    /**
     * The 32 random bytes become the AES key directly, and getEncoded hands back those raw bytes
     * for use with encryptwithWrapKey and decryptwithWrapKey.
     */
    public static byte[] generateWrapKey() throws AuthException {
        //랜덤 키 만들기
        byte[] iv = new byte[32];
        generateRandom(iv);
        SecretKeySpec wrapKey = new SecretKeySpec(iv, CryptoConst.ALG_AES);
        byte[] wrapKeyBytes = wrapKey.getEncoded();

        return wrapKeyBytes;
    }


    public static KeyPair generateKeyPair(short AUTHENTICATION_ALG) throws AuthException
    {
        // Codes 3 and 4 differ only in signature encoding, so both share one RSASSA_PSS_SHA256 key
        // pair generator; any other code throws an AuthException with no message.
        switch (AUTHENTICATION_ALG) {
            // RSASSA-PSS SHA256 (RAW / DER)
            case 3:
            case 4:
                return RSASSA_PSS_SHA256.generateKeyPair();
            default:
                throw new AuthException();
        }
    }


    /**
     * The PrivKeyFormat argument is matched against the same algorithm codes 3 and 4 as the other
     * methods, not against the 258 and 259 key format codes.
     */
    public static PrivateKey getPrivateKeyfromBytes(byte[] PrivateKeyBytes, short PrivKeyFormat) throws AuthException
    {
        switch (PrivKeyFormat) {
            // RSASSA-PSS SHA256 (RAW / DER)
            case 3:
            case 4:
                return RSASSA_PSS_SHA256.getPrivateKey(PrivateKeyBytes);
        }

        throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
    }


    /**
     * Parse failures print the stack trace and then throw AuthException, so a null certificate is
     * never returned.
     */
    public static X509Certificate getX509Certificate(byte[] certificateData) throws AuthException
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance(CryptoConst.CERT_X509);
            X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateData));

            return cert;
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        throw new AuthException("인증서 바이트 배열로부터 X.509 인증서 생성에 실패함");
    }


    public static byte[] getPublicKeyBytesfromPublicKey(PublicKey pk, short keyFormat, short AUTHENTICATION_ALG) throws AuthException
    {

        switch (AUTHENTICATION_ALG) {
            // RSASSA-PSS SHA256 (RAW / DER)
            case 3:
            case 4:
            {

                // An unknown keyFormat's AuthException is caught by this same try. It is rethrown
                // as a new AuthException carrying the same message.
                try {
                    // 258 : RAW 공개키, 259 : DER 공개키
                    if (keyFormat == 258) {
                        byte[] keyBytes = pk.getEncoded();
                        return RSASSA_PSS_SHA256.getRawPublicKey(keyBytes);
                    } else if (keyFormat == 259) {
                        byte[] keyBytes = pk.getEncoded();
                        return RSASSA_PSS_SHA256.getDerPublicKey(keyBytes);
                    } else {
                        throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
                    }
                }catch(Exception e)
                {
                    throw new AuthException(e.getMessage());
                }

            }
            default:
                throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
        }
    }


    /**
     * Code 3 returns the raw PSS signature. Code 4 signs the same way and then converts the raw
     * signature to DER, so the two outputs differ only in encoding.
     */
    public static byte[] sign(PrivateKey pk, byte[] dataToSign, short AUTHENTICATION_ALG) throws AuthException
    {
        switch (AUTHENTICATION_ALG) {
            // RSASSA-PSS SHA256 RAW
            case 3:
            {
                return RSASSA_PSS_SHA256.sign(dataToSign, pk);
            }
            // RSASSA-PSS SHA256 DER
            case 4:
            {
                byte[] rawSign = RSASSA_PSS_SHA256.sign(dataToSign, pk);
                return RSASSA_PSS_SHA256.getDEREncodedSignature(rawSign);
            }
        }
        throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
    }


}
