/*
 * Builds, once per class load, an RSA certificate signed with its own key and the matching
 * password-encrypted PKCS#8 private key. The K-FIDO tests hand these to KCertInfo as files or as
 * Base64URL JSON. command wraps such JSON in a KCertificateCmd and round-trips it through encode
 * and decode. verify parses CMS SignedData and checks both its content and that CERT's key signed
 * it. A new key pair is generated on each load, so the bytes differ between runs, while CERT and
 * ENCRYPTED_KEY belong together within a run.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import com.dream.magic.fido.authenticator.common.auth.command.KCertificateCmd;
import com.dream.magic.fido.uaf.protocol.kfido.KCertificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;

/** A user's signing certificate from a Korean CA (names encoded country first) and its password-encrypted key. */
public final class TestCertificate {
    /**
     * Twenty bytes stored in the key's attributes; KFidoCertificateTest expects them back after
     * decryption.
     */
    public static final byte[] RANDOM = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final String PASSWORD = "pass1234";
    public static final byte[] CERT;
    public static final byte[] ENCRYPTED_KEY;

    static {
        try {
            KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            // Valid from now for one day: 86400000 ms is 24 hours.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=yessign,OU=AccreditedCA,CN=yessignCA Class 2"),
                    BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                    new X500Name("C=KR,O=yessign,OU=personal4IB,CN=Hong Gildong"), kp.getPublic());
            // A non-critical certificate-policies extension holding a single policy OID.
            builder.addExtension(Extension.certificatePolicies, false,
                    new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.1"))));
            // Signed with the subject's own private key, so the certificate verifies under its own
            // public key.
            CERT = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
            // The identity random rides along as the randomNum attribute; the key is SEED-encrypted under the password.
            PrivateKeyInfo plain = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
            // Keeps the algorithm and key of the plain encoding and adds a one-attribute set
            // carrying RANDOM as a bit string.
            PrivateKeyInfo withRandom = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                    new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(RANDOM)))));
            // The Bouncy Castle provider is set on the encryptor for the SEED-CBC password-based
            // scheme used here.
            ENCRYPTED_KEY = new PKCS8EncryptedPrivateKeyInfoBuilder(withRandom).build(new JcePKCSPBEOutputEncryptorBuilder(
                    KISAObjectIdentifiers.id_seedCBC).setProvider(new BouncyCastleProvider()).build(PASSWORD.toCharArray())).getEncoded();
        } catch (Exception e) {
            // Any failure here leaves the class unusable; every test that touches it then fails
            // with this cause attached.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestCertificate() {
    }

    /** The command the ASM builds from the caller's KCertificate JSON, as the verification screen decodes it. */
    public static KCertificateCmd command(String json) throws Exception {
        KCertificateCmd cmd = new KCertificateCmd();
        cmd.setKCertificate(KCertificate.fromJSON(json));
        // Encoding and then decoding yields a command in the form a screen decodes, rather than
        // the object built above.
        return KCertificateCmd.decode(cmd.encode());
    }

    /** Checks that signedData is CMS SignedData over content, signed with this certificate's key, and returns its signer. */
    public static SignerInformation verify(byte[] signedData, byte[] content) throws Exception {
        CMSSignedData cms = new CMSSignedData(signedData);
        // Compares the encapsulated content byte for byte with the expected content.
        if (!Arrays.equals(content, (byte[]) cms.getSignedContent().getContent())) {
            throw new AssertionError("other content");
        }
        // Only the first signer, and the first certificate matching its signer ID, are checked.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        // The embedded certificate must be exactly CERT, and the signature must verify under it;
        // either failure throws.
        if (!Arrays.equals(CERT, holder.getEncoded()) || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
            throw new AssertionError("not signed with the user's certificate");
        }
        return signer;
    }
}
