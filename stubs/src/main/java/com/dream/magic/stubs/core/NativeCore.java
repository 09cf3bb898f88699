/*
 * Stand-in for the native authenticator core libMagicAuthenticator.so (not part of this project).
 * stubs/src/main/c/MagicAuthenticator.c forwards each native method of AuthCore that a job calls
 * to the static method of the same name here. The work is done with the Java helpers written for the core
 * (Auth_Register.createRegAssertion / updateDBInfo / setExtensionCmd, Auth_Sign.filterKeyHandle /
 * createAssertionResponse / checkPrivateKey / createSignedData, the private attestation-key helpers
 * of ASMReqResAttestKeyHandler), which are reached by reflection as JNI would reach them.
 */
package com.dream.magic.stubs.core;

import android.content.Context;
import android.os.Bundle;

import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.common.auth.command.ExtensionCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.UserNameKeyHandle;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.db.KeyInfo;
import com.dream.magic.fido.authenticator.common.auth.utility.RawKeyHandle;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.KRegCert;
import com.dream.magic.fido.authenticator.local.kfido.KSignedDataUtill;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static entry points for registration, signing, private-key encryption and attestation-key
 * exchange, carried out in Java. Registration and signing each decode the command and read the
 * authenticator from AuthDBHelper. They then reach the methods of Auth_Register, Auth_Sign and the
 * attestation handler, including private ones, through the reflective call helper, which invokes
 * the first declared method with the given name and argument count. Failures come back either as
 * encoded status bytes or as exceptions.
 */
public final class NativeCore {

    /** Identity-random attribute of a Korean PKI private key (PKCS8PrivateKeyInfo.getRandom). */
    private static final String OID_RANDOM = "1.2.410.200004.10.1.1.3";
    private static final byte[] USER_VERIFICATION_NEEDED = {0x10, 0x04};
    private static final byte[] DEVICE_KEY_REMOVED = {0x07, 0x18};
    private static final short ATTESTATION_FULL = 15879;
    private static final String OID_SEED_CBC = "1.2.410.200004.1.4";
    private static final int ITERATIONS = 2048;

    private NativeCore() {
    }

    public static byte[] processRegister(Object authRegister, Object context, byte[] cmd, Object kcertInfo,
                                         byte[] bioData, byte[] pinData, byte[] attestPartKey) throws Exception {
        Context ctx = (Context) context;
        RegisterCmd regCmd;
        try {
            regCmd = RegisterCmd.decode(cmd);
        } catch (Exception e) {
            return Auth_Register.getErrorTLV((short) 1);
        }
        AuthDBHelper db = AuthDBHelper.getInstance(ctx);
        Authenticator authenticator = db.getAuthenticator(regCmd.getAuthenticatorIndex());
        if (authenticator == null) {
            return Auth_Register.getErrorTLV((short) 1);
        }
        if (attestPartKey == null || attestPartKey.length == 0) {
            throw new Exception("Attestation PartKey Decrypt Error");
        }
        if (!(Boolean) call(Auth_Register.class, null, "isAttestationTypeSupported", regCmd.getAttestationType(), authenticator)) {
            return Auth_Register.getErrorTLV((short) 1);
        }
        if (regCmd.getAttestationType() == ATTESTATION_FULL && authenticator.getAttestPrivKey() == null) {
            throw new Exception("CAN NOT FIND Attestation FullKey");
        }
        Bundle pre = ((Auth_Register) authRegister).preRegiProcess(ctx, cmd);
        // Read again by AAID: preRegiProcess reinstalls the authenticator when its device key is gone.
        authenticator = pre == null ? null : db.getAuthenticator(authenticator.getAAID());
        if (authenticator == null) {
            return Auth_Register.getErrorTLV((short) 1);
        }
        byte[] wrapKey = pre.getByteArray("regKey_WrapKey");

        KRegCert kReg = kcertInfo == null ? null : ((KCertInfo) kcertInfo).getKRegCert();
        boolean kfido = kReg != null && kReg.getSignPriKey() != null;
        KeyPair keyPair = kfido ? kReg.getKPair() : CryptoHelper.generateKeyPair(authenticator.getAuthenticationAlg());

        RegAssertion assertion = (RegAssertion) call(Auth_Register.class, null, "createRegAssertion", db, regCmd, authenticator, keyPair);
        RawKeyHandle keyHandle = new RawKeyHandle();
        keyHandle.setKHAccessToken(regCmd.getKHAccessToken());
        keyHandle.setUserName(regCmd.getUserName());
        keyHandle.setKeyId(assertion.getKeyId());
        if (kfido) {
            // The certificate key, under a device-bound secret (biometric path) and under the password.
            KCertInfo kcert = (KCertInfo) kcertInfo;
            byte[] bioSecret = kcert.setBioSerectKey(wrapKey, assertion.getKeyId());
            kcert.setEncPriKey(bioSecret, pinData, keyPair.getPrivate(), kReg.getSignPriKey().getRandom());
            keyHandle.setEncBioPrivKey(kReg.getBioPriKey());
            keyHandle.setEncPWPrivKey(kReg.getPWPriKey());
        } else {
            keyHandle.setEncBioPrivKey(keyPair.getPrivate().getEncoded());
        }
        byte[] khBytes = keyHandle.generateKeyHandle(ctx, wrapKey);

        if (!(Boolean) call(Auth_Register.class, null, "updateDBInfo", db, authenticator, regCmd.getKHAccessToken(), assertion.getKeyId())) {
            return Auth_Register.getErrorTLV((short) 1);
        }
        RegisterCmdResp resp = new RegisterCmdResp();
        resp.setStatusCode((short) 0);
        resp.setRegAssertion(assertion);
        resp.setKeyHandle(khBytes);
        call(Auth_Register.class, authRegister, "setExtensionCmd", kReg, assertion, resp, regCmd.getCMDTBSData(), kfido);
        return resp.encode();
    }

    public static byte[] processSign(Object authSign, Object context, byte[] cmd, boolean bio, byte[] pinData,
                                     boolean isAuth, Object signCert) throws Exception {
        Context ctx = (Context) context;
        SignCmd signCmd;
        try {
            signCmd = SignCmd.decode(cmd);
        } catch (Exception e) {
            return signError((short) 1);
        }
        AuthDBHelper db = AuthDBHelper.getInstance(ctx);
        Authenticator authenticator = db.getAuthenticator(signCmd.getAuthenticatorIndex());
        if (authenticator == null) {
            return signError((short) 1);
        }
        byte[] wrapKey = authenticator.getWrapKey();
        if (AndroidKeyStore.isHWSupported()) {
            KeyStore.PrivateKeyEntry entry = AndroidKeyStore.getHWAuthKeyPair(new String(authenticator.getAAID()));
            if (entry == null) {
                return DEVICE_KEY_REMOVED;
            }
            wrapKey = AndroidKeyStore.decryptEncryptedKeyData(entry, wrapKey);
        }
        if (!isAuth && pinData == null) {
            return USER_VERIFICATION_NEEDED;
        }
        Auth_Sign.Handles handles = (Auth_Sign.Handles) call(Auth_Sign.class, authSign, "filterKeyHandle",
                ctx, wrapKey, signCmd, signCmd.getKHAccessToken());
        if (handles == null) {
            return signError((short) 1);
        }
        // Only handles whose key is still registered (Deregister deletes the key info).
        ArrayList<RawKeyHandle> raw = new ArrayList<RawKeyHandle>();
        ArrayList<UserNameKeyHandle> names = new ArrayList<UserNameKeyHandle>();
        for (int i = 0; i < handles.getRawKeyHandles().length; i++) {
            KeyInfo key = db.getKeyInfo(authenticator.getAAID(), handles.getRawKeyHandles()[i].getKeyId());
            if (key != null && key.getAAID() != null) {
                raw.add(handles.getRawKeyHandles()[i]);
                names.add(handles.getUserNameKeyHandles()[i]);
            }
        }
        if (raw.isEmpty()) {
            return signError((short) 2);
        }
        if (raw.size() > 1) {
            SignCmdResp resp = new SignCmdResp();
            resp.setStatusCode((short) 0);
            resp.setUserNameKeyHandles(names.toArray(new UserNameKeyHandle[0]));
            return resp.encode();
        }

        RawKeyHandle keyHandle = raw.get(0);
        PKCS8PrivateKeyInfo certKey = null;
        byte[] privateKey;
        if (keyHandle.getEncPWPrivKey() == null) {
            privateKey = keyHandle.getEncBioPrivKey();
        } else {
            boolean byBio = pinData == null;
            byte[] secret = byBio ? getBioSecretKey(null, ctx, wrapKey, keyHandle.getKeyId()) : pinData;
            try {
                certKey = (PKCS8PrivateKeyInfo) call(Auth_Sign.class, authSign, "checkPrivateKey", keyHandle, secret, byBio);
            } catch (Exception e) {
                throw new Exception(byBio ? Auth_Sign.EXCEPTION_BIO : Auth_Sign.EXCEPTION_PW);
            }
            privateKey = certKey.getPrivateKey().getEncoded();
        }
        SignCmdResp resp = (SignCmdResp) call(Auth_Sign.class, null, "createAssertionResponse",
                signCmd, db, authenticator, keyHandle, privateKey);
        if (certKey != null && resp.getAuthAssertion() != null && signCert != null) {
            call(Auth_Sign.class, authSign, "setRandomData", signCmd.getKMServerCert(), signCmd.getCrypto_Algorithm());
            ArrayList<ExtensionCmd> exts = new ArrayList<ExtensionCmd>();
            exts.add(extension("ID_KFIDO_SIGNED_DATA", (byte[]) call(Auth_Sign.class, authSign, "createSignedData",
                    signCert, certKey, resp.getAuthAssertion().encode_SignedData())));
            ArrayList<byte[]> rpData = signCmd.getCMDTBSData();
            for (int i = 0; rpData != null && i < rpData.size(); i++) {
                byte[] sd = new KSignedDataUtill().getSignedData((X509Certificate) signCert, certKey, rpData.get(i));
                if (sd != null) {
                    exts.add(extension("ID_KFIDO_RP_SIGNED_DATA", sd));
                }
            }
            resp.setExtensionCmd(exts.toArray(new ExtensionCmd[0]));
        }
        return resp.encode();
    }

    /**
     * The private key as a PKCS#8 EncryptedPrivateKeyInfo under the secret (PBES2: PBKDF2 with
     * HMAC-SHA256 over the secret bytes as they are, SEED-CBC), carrying the identity random as
     * the attribute that PKCS8PrivateKeyInfo.getRandom reads.
     */
    public static byte[] getSecretPriKey(Object kCertUtil, Object context, byte[] secret, Object priKey, byte[] random)
            throws Exception {
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(((PrivateKey) priKey).getEncoded());
        if (random != null) {
            Attribute attr = new Attribute(new ASN1ObjectIdentifier(OID_RANDOM), new DERSet(new DERBitString(random)));
            info = new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), new DERSet(attr));
        }
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        PKCS5S2ParametersGenerator kdf = new PKCS5S2ParametersGenerator(new SHA256Digest());
        kdf.init(secret, salt, ITERATIONS);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        cipher.init(true, new ParametersWithIV(kdf.generateDerivedParameters(128), iv));
        byte[] plain = info.getEncoded();
        byte[] enc = new byte[cipher.getOutputSize(plain.length)];
        int len = cipher.processBytes(plain, 0, plain.length, enc, 0);
        len += cipher.doFinal(enc, len);
        AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, ITERATIONS,
                        new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))),
                new EncryptionScheme(new ASN1ObjectIdentifier(OID_SEED_CBC), new DEROctetString(iv))));
        return new EncryptedPrivateKeyInfo(pbes2, Arrays.copyOf(enc, len)).getEncoded();
    }

    /** A device-bound secret: hex of SHA-256 over the biometric-bound data and the random. */
    public static byte[] getBioSecretKey(Object kCertUtil, Object context, byte[] bioData, byte[] random)
            throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bioData);
        if (random != null) {
            md.update(random);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static String getRequestAttestationData(Object handler, String aaid, byte[] attestCert) throws Exception {
        return (String) call(handler.getClass(), handler, "getRequestAttKey", aaid, attestCert);
    }

    public static byte[] getResponseAttestationData(Object handler, Object response) throws Exception {
        return (byte[]) call(handler.getClass(), handler, "getPartEncAttestationKey", response);
    }

    private static byte[] signError(short status) throws Exception {
        SignCmdResp resp = new SignCmdResp();
        resp.setStatusCode(status);
        return resp.encode();
    }

    private static ExtensionCmd extension(String id, byte[] data) {
        ExtensionCmd ext = new ExtensionCmd();
        ext.setTagCmd((short) 15889);
        ext.setIDCmd(id.getBytes());
        ext.setDataCmd(data);
        return ext;
    }

    /** Calls the named declared method (the only one of that name) of cls, private ones too. */
    private static Object call(Class<?> cls, Object target, String name, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
