/*
 * Checks KCertInfo's two ways of loading the certificate and encrypted key: from files in a folder
 * (deliveryType 1) or as Base64URL bytes in the command (deliveryType 2). It then checks the
 * password test, the KRegCert that KCertInfo exposes, and KSignedDataUtill's CMS signing and
 * unsigned attributes. Parsing and the password check are separate steps: parseKCertInfo accepts
 * an unreadable certificate, and the failure only appears at verfiySignPriKey. All inputs come
 * from TestCertificate.
 */
package com.dream.magic.fido.authenticator.local.kfido;

import static com.dream.magic.fido.authenticator.local.kfido.TestCertificate.CERT;
import static com.dream.magic.fido.authenticator.local.kfido.TestCertificate.ENCRYPTED_KEY;
import static com.dream.magic.fido.authenticator.local.kfido.TestCertificate.PASSWORD;
import static com.dream.magic.fido.authenticator.local.kfido.TestCertificate.command;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** KCertInfo reads the user's certificate and key, checks the password, and signs K-FIDO data with them. */
@RunWith(RobolectricTestRunner.class)
public class KFidoCertificateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static KCertInfo certInfo() {
        return new KCertInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsTheCertificateFolderAndChecksThePassword() throws Exception {
        // The files are named signCert.der and signPri.key, the names this folder form is expected
        // to use.
        File dir = folder.newFolder("NPKI");
        Files.write(new File(dir, "signCert.der").toPath(), CERT);
        Files.write(new File(dir, "signPri.key").toPath(), ENCRYPTED_KEY);
        KCertInfo info = certInfo();
        // The folder path is given here with a trailing separator.
        assertEquals(0, info.parseKCertInfo(command("{\"deliveryType\":1,\"certPath\":\"" + dir + "/\"}")));

        // A wrong password yields KCERT_ERROR_VERIFY_PW and does not stop a later correct password
        // from succeeding on the same object.
        assertEquals(KCertInfo.KCERT_ERROR_VERIFY_PW, info.verfiySignPriKey("wrong".getBytes()));
        assertEquals(KCertInfo.KCERT_SUCCESS, info.verfiySignPriKey(PASSWORD.getBytes()));
        KRegCert reg = info.getKRegCert();
        assertArrayEquals(CERT, reg.getSignCert().getEncoded());
        // The random that TestCertificate placed in the key's attributes comes back through the
        // decrypted key.
        assertArrayEquals(TestCertificate.RANDOM, reg.getSignPriKey().getRandom());
        // Shows that the decrypted private key pairs with the certificate's public key.
        assertEquals(reg.getSignCert().getPublicKey(), reg.getKPair().getPublic());

        // A folder without the key file.
        assertEquals(KCertInfo.KCERT_ERROR_NOT_EXIST_CERT,
                certInfo().parseKCertInfo(command("{\"deliveryType\":1,\"certPath\":\"" + folder.newFolder() + "\"}")));
    }

    @Test
    public void unreadableCertificateFailsThePasswordCheck() throws Exception {
        KCertInfo info = certInfo();
        // Three bytes cannot be a certificate, yet parsing still returns 0.
        assertEquals(0, info.parseKCertInfo(command("{\"deliveryType\":2,\"signCert\":\"" + Base64URLHelper.encodeToString(new byte[]{1, 2, 3})
                + "\",\"signPri\":\"" + Base64URLHelper.encodeToString(ENCRYPTED_KEY) + "\"}")));
        // Reported as a missing certificate rather than a password error, even though the password
        // is right.
        assertEquals(KCertInfo.KCERT_ERROR_NOT_EXIST_CERT, info.verfiySignPriKey(PASSWORD.getBytes()));
    }

    @Test
    public void signsDataFromCertificateBytesAsVerifiableSignedData() throws Exception {
        KCertInfo info = certInfo();
        assertEquals(0, info.parseKCertInfo(command("{\"deliveryType\":2,\"signCert\":\"" + Base64URLHelper.encodeToString(CERT)
                + "\",\"signPri\":\"" + Base64URLHelper.encodeToString(ENCRYPTED_KEY) + "\"}")));
        assertEquals(KCertInfo.KCERT_SUCCESS, info.verfiySignPriKey(PASSWORD.getBytes()));
        KRegCert reg = info.getKRegCert();

        KSignedDataUtill util = new KSignedDataUtill();
        // The content is embedded, since verify reads it back out of the SignedData.
        byte[] signed = util.getSignedData(reg.getSignCert(), reg.getSignPriKey(), "KRD".getBytes());
        TestCertificate.verify(signed, "KRD".getBytes());

        // The encrypted random and key go to the signer as unsigned attributes; the signature stays valid.
        ArrayList<AuthenticatorHelper> attrs = new ArrayList<AuthenticatorHelper>();
        // Two attributes with values of different sizes, 2 and 300 bytes, under distinct OIDs.
        attrs.add(new AuthenticatorHelper("1.2.410.2004.5.2.10.1", new byte[]{9, 9}));
        attrs.add(new AuthenticatorHelper("1.2.410.2004.5.2.10.2", new byte[300]));
        // The signature must still verify after the unsigned attributes are added.
        SignerInformation signer = TestCertificate.verify(util.addUnSignedAttributes(signed, util.makeUnsignedAttr(attrs)), "KRD".getBytes());
        Attribute random = signer.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.2.410.2004.5.2.10.1"));
        // The value is read back as an octet string, and its bytes must be the ones that went in.
        assertArrayEquals(new byte[]{9, 9}, ASN1OctetString.getInstance(random.getAttrValues().getObjectAt(0)).getOctets());
        assertNotNull(signer.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.2.410.2004.5.2.10.2")));
    }
}
