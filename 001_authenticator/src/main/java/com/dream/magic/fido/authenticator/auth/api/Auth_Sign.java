/*
 * Handles the sign step of the authenticator: it decodes a sign command, reads the stored wrap key
 * and user certificate into a Bundle, checks the user-verification token, and hands the command to
 * native code through AuthCore with itself as the callback object. Private helpers build a signed
 * assertion and raise the per-key sign counter in the DB, filter key handles by access token,
 * decrypt a key handle's private key with PKCS#8, and wrap data in a signed structure with
 * optional encrypted random attributes. setRandomData fills fields that createSignedData reads,
 * and createSignedData sets the value getRandom returns, so on one instance those calls depend on
 * that order.
 */
package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;
import android.os.Bundle;

import com.dream.magic.fido.authenticator.AuthenticatorHelper;
import com.dream.magic.fido.authenticator.auth.AuthCore;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmd;
import com.dream.magic.fido.authenticator.common.auth.command.SignCmdResp;
import com.dream.magic.fido.authenticator.common.auth.command.UserNameKeyHandle;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthConfig;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.db.KeyInfo;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.common.auth.utility.RawKeyHandle;
import com.dream.magic.fido.authenticator.local.kfido.KSignedDataUtill;
import com.dream.magic.fido.uaf.auth.assertion.AuthAssertion;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dreamsecurity.jcaos.pkcs.PKCS8;
import com.dreamsecurity.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.dreamsecurity.jcaos.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class Auth_Sign {

	private static final String TAG = Auth_Sign.class.getSimpleName();
	public static final String EXCEPTION_BIO = "INVALID_BIO_VERIFY";
	public static final String EXCEPTION_PW = "INVALID_PW_VERIFY";
	
	/**
	 * Set by createSignedData from the decrypted key info and returned by getRandom; it is null
	 * until then.
	 */
	private byte[] userRandom = null;
	
	public final String signKey_baWrapKey = "signKey_baWrapKey";
	/**
	 * The Bundle key string is "regKey_KCertCMD", not the field's own name; readers of the Bundle
	 * must use this value.
	 */
	public final String signKey_baUserCert = "regKey_KCertCMD";
	public final String signKey_baUVToken = "signKey_baUVToken";

	/**
	 * Both fields are filled only by setRandomData, and both must be non-null before
	 * createSignedData adds unsigned attributes.
	 */
	private X509Certificate m_X509SvrCert = null;
	private String m_cipherAlgorithm	= null;

	/**
	 * Every failure path returns status 1. On success the status is 0 and the assertion is set,
	 * except when the counter update fails after signing: the status then goes back to 1 while the
	 * signed assertion stays attached.
	 */
	private static SignCmdResp createAssertionResponse(SignCmd signCmd,
			AuthDBHelper helper, Authenticator authenticator, RawKeyHandle rawKeyHandle, byte[] authnrPrivKey) {
		SignCmdResp signCmdResp = new SignCmdResp();
		
		/*
            1) Get the key info (sign counter) from the DB.
            2) Create an AuthAssertion object and populate it.
            3) Encode the signed data of the AuthAssertion.
            4) Sign the encoded data with the authentication private key using the
               authenticator's authentication algorithm.
            5) Set the signature into the AuthAssertion and increase the sign counter.
         */

		// 1) Looking up the key info
		KeyInfo keyInfo = helper.getKeyInfo(authenticator.getAAID(),
				rawKeyHandle.getKeyId());
		if (keyInfo == null) {
			FAuthLog.error(TAG, "KeyInfo가 조회되지 않음");
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		// 2) Populating AuthenticatorAssertion
		AuthAssertion authenticatorAssertion = new AuthAssertion();
		authenticatorAssertion.setAAID(authenticator.getAAID());
		authenticatorAssertion.setAuthenticatorVersion(authenticator.getAuthenticatorVersion());
		// With no transaction content, the mode is plain explicit verification and no hash is
		// stored. Otherwise the mode marks transaction confirmation, and the SHA-256 of the
		// content goes into the assertion.
		if (signCmd.getTransactionContent() == null) {
			authenticatorAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
			authenticatorAssertion.setTrContentHash(null);
		} else {
			authenticatorAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Confirm_Tranaction_Content);
			byte[] trContentHash;
			try {
				trContentHash = CryptoHelper.hashWithSHA256(signCmd.getTransactionContent());
			} catch (AuthException ae) {
				FAuthLog.error(TAG, "트랜잭션 해시에 실패함");
				signCmdResp.setStatusCode((short) 1);
				return signCmdResp;
			}
			authenticatorAssertion.setTrContentHash(trContentHash);
		}
		authenticatorAssertion.setSignatureAlgAndEncoding(authenticator.getAuthenticationAlg());

		// A 20-byte authenticator nonce, filled with random bytes before it is set on the
		// assertion.
		byte[] nonce = new byte[20];
		
		try {
			CryptoHelper.generateRandom(nonce);
		} catch (AuthException e) {
			FAuthLog.error(TAG, "Nonce 생성에 실패함");
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		authenticatorAssertion.setAuthnrNonce(nonce);

		authenticatorAssertion.setFinalChallenge(signCmd.getFinalChallenge());
		
		authenticatorAssertion.setKeyId(rawKeyHandle.getKeyId());
		
		// The assertion carries the counter as stored before the increment. If the stored counter
		// is 5, the assertion is signed with 5 and the DB is updated to 6.
		authenticatorAssertion.setSignCounter(keyInfo.getSignCounter());
		
		// 3), 4) encoding and signing of AuthenticatorAssertion
		byte[] encodedDataToBeSigned = null;
		byte[] signature = null;
		try {
			AuthAssertion rawAssertion = authenticatorAssertion;
			// Only the signed-data part is encoded, and this happens before setSignature, so the
			// signature covers all fields except itself.
			encodedDataToBeSigned = rawAssertion.encode_SignedData();
			short alg = authenticator.getAuthenticationAlg();

			PrivateKey authPrivKey = CryptoHelper.getPrivateKeyfromBytes(
					authnrPrivKey, alg);
			signature = CryptoHelper.sign(authPrivKey,
					encodedDataToBeSigned, alg);
		} catch (Exception e) {
			FAuthLog.error(TAG, "서명 생성에 실패함");
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		// 5) set signature into authenticatorAssertion
		authenticatorAssertion.setSignature(signature);
		
		signCmdResp.setStatusCode((short) 0);
		signCmdResp.setAuthAssertion(authenticatorAssertion);
		
		// The counter is raised only after a signature exists, so failed signing attempts do not
		// consume a counter value.
		keyInfo.setSignCounter(keyInfo.getSignCounter() + 1);
		boolean ret = helper.updateKeyInfo(keyInfo);
		if (!ret) {
			FAuthLog.error(TAG, "서명 카운터 정보를 DB에 갱신하는데 실패함 : " + keyInfo.toString());
			
			signCmdResp.setStatusCode((short) 1);
			return signCmdResp;
		}
		
		return signCmdResp;
	}

	/**
	 * Returns the TLV encoding of a response that holds only the status code, or null if encoding
	 * fails.
	 */
	private static byte[] getErrorTLV(short errCode) {
		SignCmdResp signCmdResp = new SignCmdResp();
		signCmdResp.setStatusCode(errCode);
		byte[] signCmdRespTLV = null;
		try {
			signCmdRespTLV = signCmdResp.encode();

		} catch (AuthException ea) {
			signCmdRespTLV = null;
		}

		return signCmdRespTLV;

	}

	/**
	 * Each handle is unwrapped with fcParam, and any handle that fails to unwrap makes the whole
	 * call return null rather than being skipped. Handles whose access token equals uvTokenValue
	 * by content are kept and paired with their user name. For example, three handles of which two
	 * match give arrays of length 2, in the original order.
	 */
	private Handles filterKeyHandle(Context context,
			byte[] fcParam, SignCmd signCmd, byte[] uvTokenValue) {
		byte[][] keyHandles = signCmd.getKeyHandles();

		ArrayList<RawKeyHandle> rawKeyHandleList = new ArrayList<RawKeyHandle>();
		ArrayList<UserNameKeyHandle> nameKeyHandleList = new ArrayList<UserNameKeyHandle>();

		int count = 0;
		for (int i = 0; i < keyHandles.length; i++) {
			RawKeyHandle rawKH = null;
			UserNameKeyHandle nameKH = null;

			try {
				rawKH = RawKeyHandle.restoreRawKeyHandle(context, fcParam,
						keyHandles[i]);
			} catch (AuthException ae) {
				return null;
			}
			if (Arrays.equals(rawKH.getKHAccessToken(), uvTokenValue)) {
				rawKeyHandleList.add(rawKH);

				nameKH = new UserNameKeyHandle(rawKH.getUserName(),
						keyHandles[i]);
				nameKeyHandleList.add(nameKH);
				count++;
			}
		}

		// count always equals the list sizes, so toArray fills these exactly sized arrays with no
		// trailing nulls.
		RawKeyHandle[] rawKeyHandles = new RawKeyHandle[count];
		rawKeyHandleList.toArray(rawKeyHandles);

		UserNameKeyHandle[] nameKeyHandles = new UserNameKeyHandle[count];
		nameKeyHandleList.toArray(nameKeyHandles);

		Handles ret = new Handles();
		ret.setRawKeyHandles(rawKeyHandles);
		ret.setUserNameKeyHandles(nameKeyHandles);

		return ret;
	}

	/**
	 * Returns the user verify token from the decoded command, or null if decoding fails; the error
	 * TLV there is built only for the log line.
	 */
	public byte[] getReqUVToken(Context context, byte[] bareCmd) {
		FAuthLog.debug(TAG, "Auth_Sign 요청 메시지: "
				+ ByteHelper.byteArrayToHexString(bareCmd));
		SignCmd signCmd = null;
		try {
			signCmd = SignCmd.decode(bareCmd);
		} catch (AuthException ae) {
			byte[] signCmdRespTLV = getErrorTLV((short) 1);

			FAuthLog.error(TAG, "Auth_Sign 응답 메시지(명령어 디코딩에 실패함): "
					+ ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return null;
		}

		return signCmd.getUserVerifyToken();
	}

	/**
	 * Returns null if decoding or wrap-key decryption fails; otherwise it returns a Bundle that
	 * may hold either entry, both, or neither.
	 */
	public Bundle preAuthProcess(Context context, byte[] bareCmd) {
		FAuthLog.debug(TAG, "Auth_Sign 요청 메시지: "
				+ ByteHelper.byteArrayToHexString(bareCmd));

		Bundle bResult = new Bundle();

		SignCmd signCmd = null;
		try {
			signCmd = SignCmd.decode(bareCmd);
		} catch (AuthException ae) {
			byte[] signCmdRespTLV = getErrorTLV((short) 1);

			FAuthLog.error(TAG, "Auth_Sign 응답 메시지(명령어 디코딩에 실패함): "
					+ ByteHelper.byteArrayToHexString(signCmdRespTLV));
			return null;
		}

		AuthDBHelper helper = AuthDBHelper.getInstance(context);
		Authenticator authenticator = helper.getAuthenticator(signCmd
				.getAuthenticatorIndex());


		byte[] baWrapKey = null;

		// With hardware keystore support, the stored wrap key is encrypted under a keystore key
		// pair looked up by AAID and must be decrypted first. Without that support, the DB value
		// is used as is.
		if (AndroidKeyStore.isHWSupported()) {
			try {
				String aaid = new String(authenticator.getAAID());
				KeyStore.PrivateKeyEntry authKeyPair = AndroidKeyStore
						.getHWAuthKeyPair(aaid);

				baWrapKey = AndroidKeyStore.decryptEncryptedKeyData(authKeyPair,
						authenticator.getWrapKey());

			} catch (AuthException e) {
				byte[] signCmdRespTLV = getErrorTLV((short) 1);

				FAuthLog.error(TAG, "Auth_Register 응답 메시지(AuthPrivateKey로 Wrap Key와 Attestation Private Key를 복호화하는데 실패함): "
						+ ByteHelper.byteArrayToHexString(signCmdRespTLV));
				return null;
			}
		} else {
			baWrapKey = authenticator.getWrapKey();
		}

		// Missing values are left out of the Bundle instead of being stored as null, so callers
		// must check whether each key is present.
		if (baWrapKey != null) {
			bResult.putByteArray(signKey_baWrapKey, baWrapKey);
		}


		// KCertCMD
		byte[] baUserSignCert = signCmd.getUserSignCert();
		if(baUserSignCert != null){
		    bResult.putByteArray(signKey_baUserCert, baUserSignCert);
		}

		return bResult;
	}

	/**
	 * A null certificate returns early and leaves both fields as they were. A parse error is only
	 * printed, and the cipher name is stored only when parsing succeeds.
	 */
	private void setRandomData(byte[] serverCert, String cipherAlgorithm){

		if(serverCert == null) {
			return;
		}

		try {
			CertificateFactory certificateFactory = null;
			InputStream serverCertX509Instream = null;

			certificateFactory = CertificateFactory.getInstance("X.509");
			serverCertX509Instream = new ByteArrayInputStream(serverCert);
			m_X509SvrCert = (X509Certificate) certificateFactory.generateCertificate(serverCertX509Instream);

			m_cipherAlgorithm = cipherAlgorithm;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null token passes without any check. A non-null token goes to isUVTokenOk, which accepts
	 * anything when user verification is off in the config; otherwise the token must match the
	 * stored value and be within its lifetime in seconds, where a lifetime of 0 never expires. The
	 * status-2 TLV is built and discarded.
	 */
	public boolean tokenVerify(Context context, byte[] uvToken){

		AuthDBHelper helper = AuthDBHelper.getInstance(context);
		AuthConfig authConfig = helper.getAuthConfig();

		if (uvToken != null && !Auth_Verify.isUVTokenOk(authConfig, uvToken)) {
			getErrorTLV((short) 2);
			return false;
		}

		return true;

	}

	/**
	 * Convenience overload that supplies no server certificate, false and no proxy certificate.
	 */
	public byte[] process(Context context, byte[] bareCmd, boolean bBio) throws Exception{

		return process(context, bareCmd, bBio, null, false, null);
	}

	public byte[] process(Context context, byte[] bareCmd, boolean bBio, byte[] serverCert, boolean bKCertCMD, com.dreamsecurity.jcaos.x509.X509Certificate proxyCert) throws Exception {
		// A new AuthCore is created on each call, so the library load step runs every time. The
		// native sign code receives this instance as its callback object.
		return new AuthCore(context).processSign(this, bareCmd, bBio, serverCert, bKCertCMD, proxyCert);
	}

	/**
	 * bBio chooses which encrypted copy of the private key, bio or password, is decrypted with
	 * encryptionKey. Decryption errors propagate to the caller as exceptions.
	 */
	private PKCS8PrivateKeyInfo checkPrivateKey(RawKeyHandle rawKeyHandle, byte[] encryptionKey, boolean bBio) throws Exception{

		byte[] encPrivKey = null;

		if(bBio) {
			encPrivKey = rawKeyHandle.getEncBioPrivKey();
		} else {
			encPrivKey = rawKeyHandle.getEncPWPrivKey();
		}

		PKCS8 pKcs8 = new PKCS8(encryptionKey);
		PKCS8PrivateKeyInfo pKcs8PriKeyInfo = pKcs8.decrypt(encPrivKey);

		return pKcs8PriKeyInfo;
	}

	/**
	 * Builds signed data over encPrivKey with the proxy certificate and the decrypted key info,
	 * and sets userRandom whether or not the attribute step runs. When both setRandomData fields
	 * are present, a new symmetric key encrypts the random, and that key is itself encrypted with
	 * the server certificate. The two results are then attached as unsigned attributes under two
	 * fixed identifiers. If that step fails, the signed data is returned without them.
	 */
	private byte[] createSignedData(com.dreamsecurity.jcaos.x509.X509Certificate proxyCert, PKCS8PrivateKeyInfo pKcs8PriKeyInfo, byte[] encPrivKey){

		byte[] uafData	 			= encPrivKey;
		byte[] baSignedData		 	= null;
		byte[] baUnsignedAttr	 	= null;
		String cipherAlgorithm		= m_cipherAlgorithm;
		X509Certificate x509Cert 	= m_X509SvrCert;

		KSignedDataUtill kSignedDataUtill = new KSignedDataUtill();
		FAuthLog.debug(TAG, ">>Create Signed Data for sending to Server");
		// KSignedData 생성
		baSignedData = kSignedDataUtill.getSignedData(proxyCert, pKcs8PriKeyInfo, uafData);
		userRandom = pKcs8PriKeyInfo.getRandom();
		FAuthLog.debug(TAG, ">>>> userRandom : " + userRandom);

		// KSignedData UnsignedAttribute 첨부 (Random Key 처리)
		if ( cipherAlgorithm != null && x509Cert != null ) {
			try {
				FAuthLog.debug(TAG, ">>Add a unsignedData in SignedData");

				byte[] random                = pKcs8PriKeyInfo.getRandom();
				SecretKey skey               = kSignedDataUtill.getSymetricKey(cipherAlgorithm);

				byte[] baCryptoRandom        = kSignedDataUtill.getCryptoRandom(skey, random);
				byte[] baCryptoSymKey        = kSignedDataUtill.getCryptoSymKey(x509Cert, skey);

				ArrayList<AuthenticatorHelper> algarray = new ArrayList<AuthenticatorHelper>();

				AuthenticatorHelper algorithm = null;

				algorithm = new AuthenticatorHelper("1.2.410.2004.5.2.10.1", baCryptoRandom);
				algarray.add(algorithm);

				algorithm = new AuthenticatorHelper("1.2.410.2004.5.2.10.2", baCryptoSymKey);
				algarray.add(algorithm);

				baUnsignedAttr = kSignedDataUtill.makeUnsignedAttr(algarray);

				baSignedData = kSignedDataUtill.addUnSignedAttributes(baSignedData, baUnsignedAttr);
			} catch (Exception e) {
				e.printStackTrace();
				FAuthLog.error(TAG, "UnsigendAttribute 생성 실패");
			}

			// This log line runs only inside the attribute branch, whether or not the attributes
			// were added.
			FAuthLog.debug(TAG, "SignedData : " + new String(Base64.encode(baSignedData.clone())));
		}

		return baSignedData;

	}

	public byte[] getRandom() {
		return userRandom;
	}


	/**
	 * Holds two parallel arrays filled by filterKeyHandle, where index i in both refers to the
	 * same key handle.
	 */
	public class Handles {
		private RawKeyHandle[] rawKeyHandles;
		private UserNameKeyHandle[] userNameKeyHandles;

		public RawKeyHandle[] getRawKeyHandles() {
			return this.rawKeyHandles;
		}

		public UserNameKeyHandle[] getUserNameKeyHandles() {
			return this.userNameKeyHandles;
		}

		public void setRawKeyHandles(RawKeyHandle[] rawKeyHandles) {
			this.rawKeyHandles = rawKeyHandles;
		}

		public void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
			this.userNameKeyHandles = userNameKeyHandles;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("UnameKeyHandles [rawKeyHandles=").append(
					Arrays.toString(this.rawKeyHandles)).append(
					", userNameKeyHandles=").append(
					Arrays.toString(this.userNameKeyHandles)).append("]");
			return builder.toString();
		}

	}
}
