// Stand-in for the maker's cryptography library class com.dreamsecurity.jcaos.pkcs.PKCS8
// (the library is not available); decrypts a password-encrypted PKCS#8 private key with BouncyCastle.
// Accepted schemes: KISA pbeWithSHA1AndSEED-CBC (1.2.410.200004.1.15, as Korean certificate key
// files use) and PBES2 (PBKDF2 with HMAC-SHA1/SHA-256, then SEED-CBC or AES-CBC).
package com.dreamsecurity.jcaos.pkcs;

import com.dreamsecurity.jcaos.exception.AlgorithmException;
import com.dreamsecurity.jcaos.exception.ConfirmPasswordException;
import com.dreamsecurity.jcaos.exception.NoSuchModeException;
import com.dreamsecurity.jcaos.exception.ParsingException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class PKCS8 {

    private static final ASN1ObjectIdentifier PBE_SHA1_SEED = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    private static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");

    private final byte[] password;

    public PKCS8(byte[] password) {
        this.password = password;
    }

    /** A wrong password (bad padding, or plaintext that is no PrivateKeyInfo) gives ConfirmPasswordException. */
    public PKCS8PrivateKeyInfo decrypt(byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException,
            ParsingException, AlgorithmException, NoSuchModeException, ConfirmPasswordException {
        EncryptedPrivateKeyInfo info;
        try {
            info = EncryptedPrivateKeyInfo.getInstance(encrypted);
        } catch (RuntimeException e) {
            throw new ParsingException("not an EncryptedPrivateKeyInfo: " + e);
        }
        AlgorithmIdentifier alg = info.getEncryptionAlgorithm();
        BlockCipher engine;
        CipherParameters params;
        if (PBE_SHA1_SEED.equals(alg.getAlgorithm())) {
            // KISA: DK = PBKDF1-SHA1(password, salt, c); key = DK[0..15]; IV = SHA1(DK[16..19])[0..15].
            PBEParameter p = PBEParameter.getInstance(alg.getParameters());
            PKCS5S1ParametersGenerator gen = new PKCS5S1ParametersGenerator(new SHA1Digest());
            gen.init(password, p.getSalt(), p.getIterationCount().intValue());
            byte[] dk = ((KeyParameter) gen.generateDerivedParameters(160)).getKey();
            SHA1Digest sha1 = new SHA1Digest();
            byte[] ivHash = new byte[20];
            sha1.update(dk, 16, 4);
            sha1.doFinal(ivHash, 0);
            engine = new SEEDEngine();
            params = new ParametersWithIV(new KeyParameter(dk, 0, 16), ivHash, 0, 16);
        } else if (PKCSObjectIdentifiers.id_PBES2.equals(alg.getAlgorithm())) {
            PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameters());
            if (!PKCSObjectIdentifiers.id_PBKDF2.equals(p.getKeyDerivationFunc().getAlgorithm())) {
                throw new AlgorithmException("unsupported key derivation " + p.getKeyDerivationFunc().getAlgorithm());
            }
            PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
            ASN1ObjectIdentifier enc = p.getEncryptionScheme().getAlgorithm();
            int keyLen;
            if (SEED_CBC.equals(enc)) {
                engine = new SEEDEngine();
                keyLen = 16;
            } else if (NISTObjectIdentifiers.id_aes128_CBC.equals(enc) || NISTObjectIdentifiers.id_aes192_CBC.equals(enc)
                    || NISTObjectIdentifiers.id_aes256_CBC.equals(enc)) {
                engine = AESEngine.newInstance();
                keyLen = NISTObjectIdentifiers.id_aes128_CBC.equals(enc) ? 16 : NISTObjectIdentifiers.id_aes192_CBC.equals(enc) ? 24 : 32;
            } else {
                throw new NoSuchModeException("unsupported encryption scheme " + enc);
            }
            ASN1ObjectIdentifier prf = kdf.getPrf().getAlgorithm();
            PKCS5S2ParametersGenerator gen;
            if (PKCSObjectIdentifiers.id_hmacWithSHA1.equals(prf)) {
                gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
            } else if (PKCSObjectIdentifiers.id_hmacWithSHA256.equals(prf)) {
                gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            } else {
                throw new AlgorithmException("unsupported PRF " + prf);
            }
            gen.init(password, kdf.getSalt(), kdf.getIterationCount().intValue());
            byte[] iv = org.bouncycastle.asn1.ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
            params = new ParametersWithIV(gen.generateDerivedParameters(keyLen * 8), iv);
        } else {
            throw new AlgorithmException("unsupported encryption algorithm " + alg.getAlgorithm());
        }

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine), new PKCS7Padding());
        cipher.init(false, params);
        byte[] data = info.getEncryptedData();
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        PrivateKeyInfo keyInfo;
        try {
            int len = cipher.processBytes(data, 0, data.length, out, 0);
            len += cipher.doFinal(out, len);
            keyInfo = PrivateKeyInfo.getInstance(org.bouncycastle.util.Arrays.copyOf(out, len));
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new ConfirmPasswordException("private key decryption failed, check the password");
        }
        return new PKCS8PrivateKeyInfo(keyInfo);
    }
}
