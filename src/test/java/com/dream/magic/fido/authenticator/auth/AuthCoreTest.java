/*
 * Runs the authenticator's Register, Sign and Deregister handlers directly on encoded command
 * TLVs, with TestAuthenticator supplying the context, database, installed authenticator and
 * ready-made commands. setUp opens a database transaction and commit() ends it successfully and
 * opens the next one, as the ASM does per request. Rows written by one command are therefore
 * visible to the next one only after commit. Signatures are checked as RSASSA-PSS with SHA-256,
 * after unwrapping the DER octet string around them. A last test round-trips the attestation part
 * key through a simulated server response.
 */
package com.dream.magic.fido.authenticator.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.dream.magic.fido.authenticator.auth.api.TestAuthenticator.TOKEN;

import android.content.Context;

import com.dream.magic.fido.authenticator.auth.api.TestAuthenticator;
import com.dream.magic.fido.authenticator.asm.api.ASMReqResAttestKeyHandler;
import com.dream.magic.fido.authenticator.auth.api.AuthDeregisterHandler;
import com.dream.magic.fido.authenticator.auth.api.Auth_Register;
import com.dream.magic.fido.authenticator.auth.api.Auth_Sign;
import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.DeregisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;
import com.dream.magic.fido.uaf.protocol.kfido.RequestAttestationKey;
import com.dream.magic.fido.uaf.protocol.kfido.ResponseAttestationKey;
import com.dream.magic.fido.uaf.util.ASN1Util;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Register, Sign and Deregister commands of an installed authenticator, run by the native core. */
@RunWith(RobolectricTestRunner.class)
public class AuthCoreTest {
	/**
	 * The context and database below come from this same instance, so every handler works on the
	 * rows it installed.
	 */
	private final TestAuthenticator auth = new TestAuthenticator();
	private final Context context = auth.context;
	private final AuthDBHelper db = auth.db;

	@Before
	public void setUp() {
		// As the ASM handlers do before they call the authenticator.
		db.beginTransaction();
	}

	@After
	public void tearDown() throws Exception {
		TestAuthenticator.reset();
	}

	/** As the plain verification screen registers once the user is verified. */
	private RegisterCmdResp register() throws Exception {
		// The last argument is the attestation part key; without it registration throws (see the
		// failure test). A status of 0 is required before commit.
		RegisterCmdResp resp = RegisterCmdResp.decode(new Auth_Register().process(context, auth.registerCmd().encode(),
				new KCertInfo(context), null, null, "part key".getBytes()));
		assertEquals(0, resp.getStatusCode().shortValue());
		// Commits so the new key row is visible to the sign and deregister commands that follow.
		commit();
		return resp;
	}

	/** The ASM commits at the end of its request and opens a new transaction for the next one. */
	private void commit() {
		db.setTransactionSuccessful();
		db.endTransaction();
		db.beginTransaction();
	}

	/** The command as the plain verification screen sends it after the user is verified. */
	private SignCmdResp sign(byte[] keyHandle, byte[] token) throws Exception {
		// The ASM's first, silent attempt asks for user verification.
		assertArrayEquals(new byte[] {0x10, 0x04}, new Auth_Sign().process(context, auth.signCmd(keyHandle, token).encode(), true));
		// The second call is the verified attempt and yields the signing response.
		return SignCmdResp.decode(new Auth_Sign().process(context, auth.signCmd(keyHandle, token).encode(), false, null, true, null));
	}

	private static boolean pssVerifies(PublicKey key, byte[] data, byte[] derSignature) throws Exception {
		Signature verifier = Signature.getInstance("RSASSA-PSS");
		// PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1.
		verifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		verifier.initVerify(key);
		verifier.update(data);
		// The signature arrives DER-wrapped as an octet string, so its raw bytes are extracted
		// first.
		return verifier.verify(ASN1Util.getOctetString(derSignature));
	}

	@Test
	public void registeredKeySignsTheAssertion() throws Exception {
		RegisterCmdResp reg = register();
		RegAssertion assertion = reg.getRegAssertion();
		// Full basic attestation by the installed attestation key, whose certificate comes along.
		PublicKey attestKey = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(assertion.getCertificates()[0])).getPublicKey();
		assertTrue(pssVerifies(attestKey, assertion.getKRD(), assertion.getSignature()));
		// Public key 259: the DER RSAPublicKey (modulus, exponent).
		byte[][] rsa = ASN1Util.getSequence(assertion.getPublicKey());
		PublicKey userKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(ASN1Util.getInteger(rsa[0]), ASN1Util.getInteger(rsa[1])));

		// TOKEN is the KHAccessToken the registration was made with, so the key handle opens and
		// the key ID matches.
		AuthAssertion signed = sign(reg.getKeyHandle(), TOKEN).getAuthAssertion();
		assertArrayEquals(assertion.getKeyId(), signed.getKeyId());
		assertTrue(pssVerifies(userKey, signed.getSignedData(), signed.getSignature()));
	}

	@Test
	public void anotherCallersAccessTokenGetsNoAssertion() throws Exception {
		// A token of {1} differs from TOKEN, so the key handle does not open: status 2 and no
		// assertion.
		SignCmdResp resp = sign(register().getKeyHandle(), new byte[] {1});
		assertEquals(2, resp.getStatusCode());
		assertNull(resp.getAuthAssertion());
	}

	@Test
	public void deregisteredKeyNoLongerSigns() throws Exception {
		RegisterCmdResp reg = register();
		DeregisterCmd cmd = new DeregisterCmd();
		cmd.setAuthenticatorIndex(auth.index);
		cmd.setAppId(TestAuthenticator.APP_ID);
		cmd.setKeyId(reg.getRegAssertion().getKeyId());
		cmd.setKHAccessToken(TOKEN);
		// Runs inside the open transaction; commit() then makes the removal visible to the sign
		// below.
		byte[] resp = AuthDeregisterHandler.deregister(context, cmd.encode());
		assertEquals(0, DeregisterCmdResp.parse(resp).getStatusCode().shortValue());
		commit();

		SignCmdResp sign = sign(reg.getKeyHandle(), TOKEN);
		assertEquals(2, sign.getStatusCode());
		assertNull(sign.getAuthAssertion());
	}

	@Test
	public void attestationPartKeyComesBackFromTheServersResponse() throws Exception {
		String aaid = TestAuthenticator.AAID;
		ASMReqResAttestKeyHandler handler = ASMReqResAttestKeyHandler.getInstance(context, db, "https://localhost", aaid);
		byte[] cert = db.getAttestationCerts(aaid.getBytes())[0];
		// The request JSON is built from the installed attestation certificate for this AAID.
		RequestAttestationKey request = RequestAttestationKey.fromJSON(new AuthCore(context).getRequestAttKey(handler, aaid, cert));
		// The installed attestation certificate names its key by a subject key identifier.
		byte[] ski = ASN1OctetString.getInstance(JcaX509ExtensionUtils.parseExtensionValue(
				CryptoHelper.getX509Certificate(cert).getExtensionValue("2.5.29.14"))).getOctets();
		assertEquals(ASMReqResAttestKeyHandler.byteArrayToHex(ski), request.getSKI());

		// The server: AES key and IV under the request's public key, the part key under them.
		byte[] keyIv = new byte[32];
		new SecureRandom().nextBytes(keyIv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.getPubKey())));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(keyIv, 16, 16));
		ResponseAttestationKey response = new ResponseAttestationKey();
		response.setEncSymmetryKey(rsa.doFinal(keyIv));
		response.setEncAttestationKey(aes.doFinal("part key".getBytes()));
		// The authenticator decrypts the key material with the private key behind the request's
		// public key, then decrypts the part key with it.
		assertArrayEquals("part key".getBytes(), new AuthCore(context).getResponseAttKey(handler, response));
	}

	@Test
	public void registrationFailsWithTheMessagesTheScreensMatch() throws Exception {
		try {
			// A null part key must fail with exactly this message, which the screens compare
			// against.
			new Auth_Register().process(context, auth.registerCmd().encode(), new KCertInfo(context), null, null, null);
			fail();
		} catch (Exception e) {
			assertEquals("Attestation PartKey Decrypt Error", e.getMessage());
		}
		// An authenticator whose row holds no attestation key.
		MetadataStatement statement = MetadataStatement.fromJSON("{\"aaid\":\"0020#A999\",\"attestationTypes\":[15879],"
				+ "\"authenticationAlgorithm\":4,\"publicKeyAlgAndEncoding\":259,\"tcDisplayContentType\":\"text/plain\"}");
		// A second authenticator row that, per the comment above, holds no attestation key;
		// installed with status true expected.
		assertTrue(db.insertAuthenticatorInfo(statement, null, new byte[][] {new byte[1]}, new byte[32], (short) 0, (byte) 10, (short) 2));
		RegisterCmd cmd = auth.registerCmd();
		// The command is pointed at the next index, and the new row is given that index so the
		// lookup finds it.
		cmd.setAuthenticatorIndex((byte) (auth.index + 1));
		assertTrue(db.updateAuthenticatorIndex("0020#A999".getBytes(), cmd.getAuthenticatorIndex()));
		// Commits the row so Auth_Register sees it.
		commit();
		try {
			new Auth_Register().process(context, cmd.encode(), new KCertInfo(context), null, null, "part key".getBytes());
			fail();
		} catch (Exception e) {
			assertEquals("CAN NOT FIND Attestation FullKey", e.getMessage());
		}
	}
}
