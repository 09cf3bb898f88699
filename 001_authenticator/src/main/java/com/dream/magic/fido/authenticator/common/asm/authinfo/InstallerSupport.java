/*
 * Installs one authenticator in a fixed order and reports only a boolean. It builds and parses its
 * metadata statement, makes a wrap key and a self-signed attestation certificate, reads the next
 * ASM index, writes the Auth DB row and stamps that index on it, then registers it with the ASM.
 * Any exception is logged and turned into false. Uninstall removes the ASM and Auth DB entries and
 * any hardware key pair, and succeeds only when both entries were removed.
 */
package com.dream.magic.fido.authenticator.common.asm.authinfo;

import android.content.Context;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * Installs one authenticator: its metadata statement, wrap key (encrypted by the device key pair
 * when the keystore is hardware backed), attestation key and certificate, the Auth DB row and the
 * ASM DB row under the same index.
 */
final class InstallerSupport {
    private static final String TAG = InstallerSupport.class.getSimpleName();

    private InstallerSupport() {
    }

    /** The metadata statement of an authenticator of this SDK, differing by AAID and user verification. */
    static String metadata(String aaid, String description, int userVerification) {
        // The JSON is assembled by plain concatenation with no escaping, so aaid and description
        // must not hold a double quote or backslash, or the statement no longer parses.
        return "{\"aaid\":\"" + aaid + "\",\"description\":\"" + description + "\",\"authenticatorVersion\":1,"
                + "\"upv\":[{\"major\":1,\"minor\":0}],\"assertionScheme\":\"UAFV1TLV\","
                + "\"authenticationAlgorithm\":4,\"publicKeyAlgAndEncoding\":259,\"attestationTypes\":[15879],"
                + "\"userVerificationDetails\":[[{\"userVerification\":" + userVerification + "}]],"
                + "\"keyProtection\":1,\"matcherProtection\":1,\"attachmentHint\":1,\"isSecondFactorOnly\":false,"
                + "\"tcDisplay\":1,\"tcDisplayContentType\":\"text/plain\",\"attestationRootCertificates\":[]}";
    }

    static boolean install(Context context, String aaid, String title, String description, int userVerification) {
        try {
            // Parsing comes first, so a malformed statement throws into the catch before any key
            // is generated or any row is written.
            MetadataStatement statement = MetadataStatement.fromJSON(metadata(aaid, description, userVerification));
            byte[] wrapKey = CryptoHelper.generateWrapKey();
            // With a hardware-backed keystore the wrap key is kept only encrypted under the key
            // pair created for this AAID; otherwise the raw key is stored.
            if (AndroidKeyStore.isHWSupported()) {
                wrapKey = AndroidKeyStore.encryptRawKey(AndroidKeyStore.setHWAuthKeyPair(aaid), wrapKey);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair attestKey = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + aaid);
            long now = System.currentTimeMillis();
            // Issuer and subject are the same name, so the certificate is self-signed, and the
            // current time in milliseconds serves as serial. Validity starts one day (86400000 ms)
            // back and ends 20*365 days ahead; the 20L keeps the product 630720000000 in long,
            // since it would overflow an int.
            JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 20L * 365 * 86400000L), subject, attestKey.getPublic());
            cert.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(attestKey.getPublic()));
            // The attestation private key signs its own certificate, and only the DER bytes are
            // kept.
            byte[] certBytes = cert.build(new JcaContentSignerBuilder("SHA256withRSA").build(attestKey.getPrivate())).getEncoded();

            // The index is read before either row is written, so the Auth DB row and the later ASM
            // row share it. The Auth DB keeps it as a byte, which holds only its low eight bits.
            short index = ASMDBHelper.getInstance(context).getAuthIndex();
            // Short-circuit evaluation means a failed save skips the index update, and either
            // failure skips ASM registration.
            if (!AuthenticatorHelper.saveAuthenticatorInfo(context, statement, attestKey.getPrivate().getEncoded(),
                    new byte[][]{certBytes}, wrapKey, (short) 0, (byte) 0, (short) userVerification)
                    || !AuthDBHelper.getInstance(context).updateAuthenticatorIndex(aaid.getBytes(), (byte) index)) {
                return false;
            }
            // Once both DB writes have succeeded, the ASM registration result alone decides the
            // return value.
            return AuthenticatorHelper.registerAuthenticator(context, statement, userVerification, title, description);
        } catch (Exception e) {
            FAuthLog.error(TAG, "install " + aaid + " : " + e.getMessage());
            return false;
        }
    }

    static boolean uninstall(Context context, String aaid) {
        // Both removals run before their results are combined, so the Auth DB entry is removed
        // even when the ASM removal fails.
        boolean asm = AuthenticatorHelper.removeAuthenticator(context, aaid);
        boolean auth = AuthenticatorHelper.removeAuthenticatorInfo(context, aaid.getBytes());
        try {
            // A failure to delete the key pair is only logged and does not change the result.
            if (AndroidKeyStore.isHWSupported()) {
                AndroidKeyStore.deleteHWAuthKeyPair(aaid);
            }
        } catch (Exception e) {
            FAuthLog.error(TAG, "uninstall " + aaid + " : " + e.getMessage());
        }
        return asm && auth;
    }
}
