/*
 * Exercises the authenticator's Register and Sign commands end to end on a shared
 * TestAuthenticator: a key is registered, and its key handle is then used to sign inside committed
 * database transactions. One test checks the sign assertion's key ID, mode and transaction hash.
 * Another re-encodes the assertions and runs them through the UAF protocol objects' parseTLV and
 * validate, to see which challenge hashes and counter limits are accepted. The K-FIDO test
 * registers and signs with a certificate and password built by TestCertificate, then checks the
 * CMS signed data carried in the response extensions. tearDown resets the singleton database
 * helpers so that each test starts from a fresh install.
 */
package com.dream.magic.fido.authenticator.auth.api;

import static com.dream.magic.fido.authenticator.auth.api.TestAuthenticator.AAID;
import static com.dream.magic.fido.authenticator.auth.api.TestAuthenticator.TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dream.magic.fido.authenticator.common.asm.command.Extension;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.TestCertificate;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.dream.magic.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.dream.magic.fido.uaf.protocol.UAFObject;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

/** Register and Sign as the verification screens hand them to the authenticator core. */
@RunWith(RobolectricTestRunner.class)
public class AuthRegisterSignTest {
    /**
     * Built per test instance, so each test starts with the passcode authenticator installed and
     * nothing registered.
     */
    private final TestAuthenticator auth = new TestAuthenticator();

    @After
    public void tearDown() throws Exception {
        // Clears the static database helper instances; without this, the next test's fresh
        // application would keep the previous test's databases.
        TestAuthenticator.reset();
    }

    /**
     * Returns the Base64URL-decoded data of the first extension whose id matches. It fails the
     * test when none matches, so callers can use the bytes without a null check.
     */
    private static byte[] extension(Extension[] exts, String id) {
        for (Extension ext : exts) {
            if (ext.getId().equals(id)) {
                return Base64URLHelper.decode(ext.getData());
            }
        }
        throw new AssertionError("no " + id);
    }

    @Test
    public void registeredKeySignsATransactionByItsHash() throws Exception {
        // A KCertInfo with nothing parsed, together with a null password, takes the plain,
        // non-K-FIDO registration path.
        RegisterCmdResp registered = auth.register(new KCertInfo(auth.context), null);
        // The first registration leaves the registration counter at 1; the counter-limit case in
        // the next test builds on this count.
        assertEquals(1, auth.db.getAuthenticator(AAID.getBytes()).getRegCounter());

        // After the user confirmed the transaction text on the plain verification screen.
        SignCmd cmd = auth.signCmd(registered.getKeyHandle(), TOKEN);
        // The assertion below is expected to carry the SHA-256 of these bytes rather than the text
        // itself.
        cmd.setTransactionContent("Pay 10 EUR".getBytes());
        // The same argument order is used in every Sign call in this class; only the password, the
        // boolean before the certificate and the certificate slot change in the K-FIDO test.
        AuthAssertion confirmed = SignCmdResp.decode(auth.inTransaction(() ->
                new Auth_Sign().process(auth.context, cmd.encode(), false, null, true, null))).getAuthAssertion();
        assertArrayEquals(registered.getRegAssertion().getKeyId(), confirmed.getKeyId());
        // With transaction content set, the assertion is expected to report mode 2.
        assertEquals(2, confirmed.getAuthenticationMode());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Pay 10 EUR".getBytes()), confirmed.getTrContentHash());
    }

    @Test
    public void assertionsAreCheckedAgainstTheExpectedFinalChallengeHashAndCounterLimit() throws Exception {
        // A hash that differs from the final challenge of every assertion below, so validate must
        // refuse any assertion checked against it.
        byte[] other = MessageDigest.getInstance("SHA-256").digest("another challenge".getBytes());
        RegisterCmdResp registered = auth.register(new KCertInfo(auth.context), null);
        AuthenticatorRegistrationAssertion reg = new AuthenticatorRegistrationAssertion();
        reg.setAssertionScheme("UAFV1TLV");
        // The assertion is re-encoded and Base64URL-wrapped so that parseTLV reads it in the form
        // the protocol layer receives.
        reg.setAssertion(Base64URLHelper.encodeToString(registered.getRegAssertion().encode()));
        assertTrue(reg.parseTLV());
        // validate compares this expected hash with the final challenge inside the assertion;
        // taking it from the assertion itself makes the positive case pass.
        reg.setFCHHash(registered.getRegAssertion().getFinalChallenge());
        reg.validate();
        reg.setFCHHash(other);
        assertRefused(reg);
        // The authenticator's second registration counts 1, past a limit of 0.
        RegisterCmdResp second = auth.register(new KCertInfo(auth.context), null);
        // The same object is reused, so parseTLV must run again after setAssertion for the parsed
        // fields to reflect the second registration.
        reg.setAssertion(Base64URLHelper.encodeToString(second.getRegAssertion().encode()));
        assertTrue(reg.parseTLV());
        reg.setFCHHash(second.getRegAssertion().getFinalChallenge());
        // The final challenge matches here, so the refusal can only come from the counter check.
        reg.setMaxRegCounter(0);
        assertRefused(reg);

        SignCmd cmd = auth.signCmd(registered.getKeyHandle(), TOKEN);
        AuthAssertion signed = SignCmdResp.decode(auth.inTransaction(() ->
                new Auth_Sign().process(auth.context, cmd.encode(), false, null, true, null))).getAuthAssertion();
        AuthenticatorSignAssertion sign = new AuthenticatorSignAssertion();
        sign.setAssertionScheme("UAFV1TLV");
        sign.setAssertion(Base64URLHelper.encodeToString(signed.encode()));
        assertTrue(sign.parseTLV());
        // The sign assertion follows the same pattern: first the matching final challenge, which
        // must validate, then the foreign hash, which must throw.
        sign.setFCHHash(signed.getFinalChallenge());
        sign.validate();
        sign.setFCHHash(other);
        assertRefused(sign);
    }

    /**
     * Passes only when validate throws InvalidException. Any other exception escapes and fails the
     * test with its own cause, and a normal return fails explicitly.
     */
    private static void assertRefused(UAFObject assertion) {
        try {
            assertion.validate();
            fail("an assertion past its checks passed");
        } catch (InvalidException expected) {
        }
    }

    @Test
    public void kfidoRegistrationAndSignatureCarrySignedDataOfTheUsersCertificate() throws Exception {
        // The certificate and key arrive as Base64URL bytes (deliveryType 2) rather than from a
        // folder, wrapped through the same KCertificateCmd round trip the screen decodes.
        KCertInfo certInfo = new KCertInfo(auth.context);
        certInfo.parseKCertInfo(TestCertificate.command("{\"deliveryType\":2,\"signCert\":\""
                + Base64URLHelper.encodeToString(TestCertificate.CERT) + "\",\"signPri\":\""
                + Base64URLHelper.encodeToString(TestCertificate.ENCRYPTED_KEY) + "\"}"));
        byte[] password = TestCertificate.PASSWORD.getBytes();
        // The password must decrypt the key before registration is attempted; 0 is the success
        // code.
        assertEquals(0, certInfo.verfiySignPriKey(password));
        RegisterCmdResp registered = auth.register(certInfo, password.clone());
        // The authenticator data is signed with the user's certificate, which goes along.
        TestCertificate.verify(extension(registered.getExtension(), "ID_KFIDO_SIGNED_DATA"), registered.getRegAssertion().getKRD());
        assertArrayEquals(TestCertificate.CERT, extension(registered.getExtension(), "ID_KFIDO_SIGNCERT"));

        // Signing with the certificate password, as the K-FIDO screen's keypad fallback does.
        byte[] cmd = auth.signCmd(registered.getKeyHandle(), TOKEN).encode();
        SignCmdResp signed = SignCmdResp.decode(auth.inTransaction(() ->
                new Auth_Sign().process(auth.context, cmd, false, password.clone(), false, certInfo.getSignCert())));
        TestCertificate.verify(extension(signed.getExtension(), "ID_KFIDO_SIGNED_DATA"), signed.getAuthAssertion().getSignedData());
        // Without the password the key comes from under the device secret; a wrong password is refused.
        signed = SignCmdResp.decode(auth.inTransaction(() ->
                new Auth_Sign().process(auth.context, cmd, false, null, true, certInfo.getSignCert())));
        TestCertificate.verify(extension(signed.getExtension(), "ID_KFIDO_SIGNED_DATA"), signed.getAuthAssertion().getSignedData());
        try {
            auth.inTransaction(() -> new Auth_Sign().process(auth.context, cmd, false, "wrong".getBytes(), false, certInfo.getSignCert()));
            fail();
        } catch (Exception e) {
            // A wrong password surfaces as an exception whose message equals
            // Auth_Sign.EXCEPTION_PW, not as a status code in a response.
            assertEquals(Auth_Sign.EXCEPTION_PW, e.getMessage());
        }
    }
}
