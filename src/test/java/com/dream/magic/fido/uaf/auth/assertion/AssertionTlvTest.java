package com.dream.magic.fido.uaf.auth.assertion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.junit.Test;

/** Assertions as 001's Auth_Register / Auth_Sign build them and RegisterCmdResp / SignCmdResp parse them. */
public class AssertionTlvTest {
    private static final short RSASSA_PSS_RAW = 3;
    private static final short RAW_PUBLIC_KEY = 258;
    private static final byte[] AAID = "0012#0001".getBytes();

    @Test
    public void registrationAssertionSignedEncodedAndDecoded() throws Exception {
        KeyPair keyPair = CryptoHelper.generateKeyPair(RSASSA_PSS_RAW);
        RegAssertion reg = new RegAssertion();
        reg.setAAID(AAID);
        reg.setAuthenticatorVersion((short) 1);
        reg.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
        reg.setPublicKeyAlgAndEncoding(RAW_PUBLIC_KEY);
        reg.setSignatureAlgAndEncoding(RSASSA_PSS_RAW);
        reg.setFinalChallenge(CryptoHelper.hashWithSHA256("fcp".getBytes()));
        byte[] keyId = new byte[32];
        CryptoHelper.generateRandom(keyId);
        reg.setKeyId(keyId);
        reg.setRegCounter(4);
        reg.setSignCounter(0);
        byte[] rawKey = CryptoHelper.getPublicKeyBytesfromPublicKey(keyPair.getPublic(), RAW_PUBLIC_KEY, RSASSA_PSS_RAW);
        reg.setPublicKey(rawKey);
        byte[] krd = reg.encode_KRD();
        reg.setAttestationBasicFull(false);
        reg.setSignature(CryptoHelper.sign(keyPair.getPrivate(), krd, RSASSA_PSS_RAW));

        RegAssertion decoded = new RegAssertionDecoder().decode(reg.encode());

        assertTrue(reg.equal(decoded));
        assertArrayEquals(krd, decoded.getKRD());
        // The raw key is the 256-byte modulus followed by the exponent.
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        assertEquals(pub.getModulus(), new BigInteger(1, Arrays.copyOf(decoded.getPublicKey(), 256)));
        PublicKey fromRaw = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOf(rawKey, 256)),
                new BigInteger(1, Arrays.copyOfRange(rawKey, 256, rawKey.length))));
        assertTrue(pssVerifies(fromRaw, decoded.getKRD(), decoded.getSignature()));
    }

    @Test
    public void authenticationAssertionEncodedAndDecoded() throws Exception {
        AuthAssertion auth = new AuthAssertion();
        auth.setAAID(AAID);
        auth.setAuthenticatorVersion((short) 1);
        auth.setAuthenticationMode(Tags.Value_User_Explicitly_Confirm_Tranaction_Content);
        auth.setTrContentHash(CryptoHelper.hashWithSHA256("Pay 10".getBytes()));
        auth.setSignatureAlgAndEncoding(RSASSA_PSS_RAW);
        auth.setAuthnrNonce(new byte[20]);
        auth.setFinalChallenge(CryptoHelper.hashWithSHA256("fcp".getBytes()));
        auth.setKeyId(new byte[32]);
        auth.setSignCounter(7);
        byte[] signedData = auth.encode_SignedData();
        auth.setSignature(new byte[256]);

        AuthAssertion decoded = new AuthAssertionDecoder().decode(auth.encode());

        assertTrue(auth.equal(decoded));
        assertArrayEquals(signedData, decoded.getSignedData());
        assertEquals(Integer.valueOf(7), decoded.getSignCounter());
    }

    @Test
    public void corruptAssertionsRejected() throws Exception {
        AuthAssertion auth = new AuthAssertion();
        auth.setAAID(AAID);
        auth.setAuthenticatorVersion((short) 1);
        auth.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
        auth.setSignatureAlgAndEncoding(RSASSA_PSS_RAW);
        auth.setAuthnrNonce(new byte[20]);
        auth.setFinalChallenge(new byte[32]);
        auth.setKeyId(new byte[32]);
        auth.setSignCounter(1);
        auth.setSignature(new byte[256]);
        byte[] tlv = auth.encode();

        byte[] wrongTag = tlv.clone();
        wrongTag[0] ^= 1;
        assertRejected(wrongTag);
        byte[] longer = tlv.clone();
        longer[2]++; // outer length one byte more than the elements hold
        assertRejected(longer);
        try {
            new RegAssertionDecoder().decode(tlv);
            fail("an authentication assertion decoded as a registration");
        } catch (AuthException expected) {
        }
    }

    private static void assertRejected(byte[] tlv) {
        try {
            new AuthAssertionDecoder().decode(tlv);
            fail("corrupt TLV decoded");
        } catch (AuthException expected) {
        }
    }

    static boolean pssVerifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
