package com.dream.magic.fido.authenticator.asm.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dream.magic.fido.authenticator.AttestationFetcher;
import com.dream.magic.fido.authenticator.ResponseCallback;
import com.dream.magic.fido.authenticator.auth.AuthCore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.protocol.kfido.RequestAttestationKey;
import com.dream.magic.fido.uaf.protocol.kfido.ResponseAttestationKey;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ASMReqResAttestKeyHandler extends Handler {

	private final String TAG = getClass().getName();

	/** My AAID Attestation Key Handler **/
	private static ASMReqResAttestKeyHandler mASMAttestHandle = null;

	/** Client-AuthenticationEngine DB **/
	private AuthDBHelper m_authDbHelper = null;

	/** FIDO server URL **/
	private String mURL = null;
	private String mAAID = null;

	/** Authenticator core that builds and parses the attestation key messages **/
	private AuthCore mAuthCore = null;

	/** Request Attestation Key **/
	private String mReqAttestationKey = null;

	/** Response Attestation Key **/
	private String mResAttestationKey = null;

	/** Generated PrivateKey **/
	private byte[] mPrivateKey = null;

	/** Response encrypted Attestation Key **/
	private byte[] mPartEncKey = null;

	private AttestationFetcher mHttp = null;

	public static Object syncObject = null;
	public int mResult_status = 0;
	public static final int SUCCESS = 2000;
	public static final int ERROR_HTTP_NETWORK = 2041;

	public static final int ERROR_ATT_DECRYT = 2042;
	public static final int ERROR_NO_BUILD_REQKEY = 2043;
	public static final int ERROR_PARSE_RESKEY = 2044;

	public static final int Stage01_InitRequestAttestationKey = 1;
	public static final int Stage02_SendRequestAttestationKey = 2;

	public static ASMReqResAttestKeyHandler getInstance(Context context,
			AuthDBHelper authDbHelper, String url, String aaid) {
		if (mASMAttestHandle == null) {
			mASMAttestHandle = new ASMReqResAttestKeyHandler();
		}

		mASMAttestHandle.mAuthCore = new AuthCore(context);
		mASMAttestHandle.m_authDbHelper = authDbHelper;
		mASMAttestHandle.mURL = url;
		mASMAttestHandle.mAAID = aaid;
		return mASMAttestHandle;
	}

	/**
	 * Stage01_InitRequestAttestationKey builds the Request Attestation Key,
	 * Stage02_SendRequestAttestationKey sends it to the server URL. The response
	 * is handled by the network callback, which wakes up the waiting thread.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		/*
		 * Request Attestation Key build (Send Packet Handler)
		 */
		case Stage01_InitRequestAttestationKey:
			try {
				FAuthLog.debug(TAG,
						"TIME >>timeASMReqResAttestKeyHandler Stage01_InitRequestAttestationKey start");
				byte[][] aaidDBAttestate = m_authDbHelper.getAttestationCerts(mAAID.getBytes());
				mReqAttestationKey = mAuthCore.getRequestAttKey(mASMAttestHandle, mAAID, aaidDBAttestate[0]);
				sendEmptyMessage(Stage02_SendRequestAttestationKey);// Initialization
												// done,
												// call
												// next
			} catch (Exception e) {
				mResult_status = ERROR_NO_BUILD_REQKEY;
				syncNotify(); // Send the message to continue the wait thread
			}
			break;
		/*
		 * Send transmission packets (Http Handler)
		 */
		case Stage02_SendRequestAttestationKey:
			FAuthLog.debug(TAG,
					"TIME >>timeASMReqResAttestKeyHandler Stage02_SendRequestAttestationKey start");
			syncObject = new Object(); // when send Packet, new object created.
			FAuthLog.debug(TAG, "ASMReqResAttestKeyHandler.syncObject new object");
			mHttp = new AttestationFetcher();
			mHttp.requestAttestation(mURL, mReqAttestationKey, networkCallback);
			break;
		default:
			break;
		}
	}

	private ResponseCallback networkCallback = new ResponseCallback() {
		@Override
		public final void onResponse(String responseBody) {
			if (responseBody != null) {
				FAuthLog.debug(TAG,
						"ASMReqResAttestKeyHandler Stage03_ReceiveResponseAttestationKey start");
				mResAttestationKey = responseBody;
				FAuthLog.debug(TAG,
						"ASMReqResAttestKeyHandler mResAttestationKey (ResponseBody) : " + responseBody);
				ResponseAttestationKey resAttKey = null; // ResponseKey
				// Parsing
				try {
					resAttKey = ResponseAttestationKey.fromJSON(mResAttestationKey);
				} catch (Exception e) {
					e.printStackTrace();
					mResult_status = ERROR_PARSE_RESKEY;
					mPartEncKey = null;
				}

				if (resAttKey != null) {
					try {
						mPartEncKey = mAuthCore.getResponseAttKey(mASMAttestHandle, resAttKey);
						mResult_status = SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						mResult_status = ERROR_ATT_DECRYT;
						mPartEncKey = null;
					}
				} else {
					FAuthLog.debug(TAG, "resAttKey is null");
				}

				FAuthLog.debug(TAG,
						">>>>>>>> Before Notify >>>>>>>");
				syncNotify();
			} else {
				mResult_status = ERROR_HTTP_NETWORK
						+ mHttp.getStatusCode();
				FAuthLog.debug(TAG,
						">>>>>>>> Notify Network >>>>>>>");
				syncNotify();
			}
		}
	};

	/**
	 * Wake up a waiting thread and release the synchronization token.
	 */
	private void syncNotify() {
		Object token = syncObject;
		if (token != null) {
			synchronized (token) {
				FAuthLog.debug(TAG,
						">>>>>>>> Notify >>>>>>>");
				token.notify();
				syncObject = null;
			}
		}
	}

	/**
	 * Result status of the attestation key exchange
	 */
	public int getResultStatus() {
		return mResult_status;
	}

	/**
	 * At the end of the server communication Thread synchronization token
	 */
	public Object getSyncToken() {
		return syncObject;
	}


	/** Disconnects the network **/
	protected void httpShutDown() {
		if (mHttp != null) {
			mHttp.cancel();
		}
	}

	/** Stop the token blocked threads. **/
	public void syncNotifyAll() {
		syncNotify();
	}

	/** Partially encrypted Response Attestation Key Return **/
	public byte[] getPartKey() {
		return mPartEncKey;
	}

	public byte[] getPrivateKey() {
		return mPrivateKey;
	}

	/**
	 * The client generates a public key.
	 */
	private byte[] generatePublicKey() {
		byte[] pubKey = null;

		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);

			KeyPair randomKeyPair = kpg.genKeyPair();
			pubKey = randomKeyPair.getPublic().getEncoded();
			mPrivateKey = randomKeyPair.getPrivate().getEncoded();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return pubKey;

	}

	/**
	 * Builds the Request Attestation Key JSON.
	 * 
	 * @param aaid
	 * @param attestate
	 * @return
	 * @throws Exception
	 */
	private String getRequestAttKey(String aaid, byte[] attestate)
			throws Exception {
		byte[] nonce = new byte[12];
		SecureRandom random;

		random = new SecureRandom();
		random.nextBytes(nonce);

		String ski = null;
		byte[] pubKey = null;
		byte[] HMAC = null;

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Certificate certificate = factory
				.generateCertificate(new ByteArrayInputStream(attestate));
		X509Certificate x509cert = (X509Certificate) certificate;

		// Get SKI from Attestation certificate.
		byte[] derSki = x509cert.getExtensionValue("2.5.29.14");
		byte[] octatString = Arrays.copyOfRange(derSki, 4, derSki.length);
		ski = byteArrayToHex(octatString);

		pubKey = generatePublicKey();

		byte[] HMACPassBytes = getHMACPassword(aaid, ski, nonce, pubKey);

		HMAC = getHMAC(aaid, ski, nonce, pubKey, HMACPassBytes);

		RequestAttestationKey reqAttKey = new RequestAttestationKey();
		reqAttKey.setAAID(aaid);
		reqAttKey.setSKI(ski);
		reqAttKey.setNonce(nonce);
		reqAttKey.setPubKey(pubKey);
		reqAttKey.setHMAC(HMAC);

		String json = reqAttKey.toJSON();

		return json;
	}

	/**
	 * Decrypts the symmetric key (key and IV) with the client private key and
	 * uses it to decrypt the partially encrypted attestation key.
	 * 
	 * @throws Exception
	 */
	private byte[] getPartEncAttestationKey(ResponseAttestationKey resAttKey)
			throws Exception {
		FAuthLog.debug(TAG,
				"==============getPartEncAttestationKey================");
		byte[] encAttestationKey = resAttKey.getEncAttestationKey();
		byte[] encSymKey = resAttKey.getEncSymmetryKey();
		byte[] DecryptSymKey = decryptAsymData(getPriKey(mPrivateKey), encSymKey);
		FAuthLog.debug(TAG,
				"DecryptSymKey length : " + DecryptSymKey.length);
		byte[] partEncAttestationKey = decryptSymData(DecryptSymKey,
				encAttestationKey);
		FAuthLog.debug(TAG, "partEncAttestationKey length : "
				+ partEncAttestationKey.length);
		FAuthLog.debug(TAG, "==============================");
		return partEncAttestationKey;
	}

	/**
	 * Convert them to a string Hex byte array
	 */
	public static String byteArrayToHex(byte[] ba) {
		StringBuilder sb = new StringBuilder(ba.length << 1);
		for (byte b : ba) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * HMAC key: SHA-256 over three rounds of
	 * SHA1(AAID || SHA1(prefix || AAID || SKI || nonce || pubKey)),
	 * with prefix "A", "BB" and "CCC".
	 */
	private byte[] getHMACPassword(String aaidStr, String ski, byte[] nonce,
			byte[] pubKey) throws Exception {
		MessageDigest digestMsg = null;

		byte[] digestBytes = null;

		byte[] hashKeyByte = null;
		digestMsg = MessageDigest.getInstance("SHA-256");

		MessageDigest sha1Msg = null;
		MessageDigest sha1Msg_sub = null;

		for (int j = 0; j < 3; j++) {
			sha1Msg = MessageDigest.getInstance("SHA1");
			sha1Msg.update(aaidStr.getBytes());

			sha1Msg_sub = MessageDigest.getInstance("SHA1");

			byte[] subValue = new byte[j + 1];

			for (int i = 0; i <= j; i++) {
				subValue[i] = (byte) (65 + j); // A, B, C
			}

			sha1Msg_sub.update(subValue);
			sha1Msg_sub.update(aaidStr.getBytes());
			sha1Msg_sub.update(ski.getBytes());
			sha1Msg_sub.update(nonce);
			sha1Msg_sub.update(pubKey);

			sha1Msg.update(sha1Msg_sub.digest());
			digestMsg.update(sha1Msg.digest());
		}

		hashKeyByte = digestMsg.digest();
		return hashKeyByte;
	}

	/**
	 * Aaid, ski, nonce, key, and make up that value to the Hash key
	 */
	private byte[] getHMAC(String aaid, String ski, byte[] nonce, byte[] pubKey,
			byte[] key) throws Exception {

		byte[] digest = null;
		Mac mac = null;

		mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec macKey = new SecretKeySpec(key, "HmacSHA256");
		mac.init(macKey);

		mac.update(aaid.getBytes());
		mac.update(ski.getBytes());
		mac.update(nonce);
		mac.update(pubKey);

		digest = mac.doFinal();

		return digest;
	}

	/**
	 * Rebuilds the client private key from its PKCS#8 encoding.
	 */
	private PrivateKey getPriKey(byte[] privateKey) throws Exception {
		PrivateKey priKey = null;

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKey);
		priKey = keyFactory.generatePrivate(privateSpec);
		return priKey;
	}

	/**
	 * Decrypts the partially encrypted Attestation Key with AES-CBC
	 * (first 16 bytes key, next 16 bytes IV).
	 */
	private byte[] decryptSymData(byte[] decryptedKeyIV, byte[] encryptedPartKey)
			throws Exception {
		byte[] symKey = new byte[16];
		byte[] iv = new byte[16];

		byte[] realSymKey = null;

		System.arraycopy(decryptedKeyIV, 0, symKey, 0, symKey.length);
		System.arraycopy(decryptedKeyIV, 16, iv, 0, iv.length);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // PKCS7Padding
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symKey, "AES"),
				new IvParameterSpec(iv));

		realSymKey = cipher.doFinal(encryptedPartKey);
		return realSymKey;
	}

	/**
	 * Decrypts the symmetric key that the server encrypted with the client
	 * public key, using the client private key.
	 */
	private byte[] decryptAsymData(PrivateKey priKey, byte[] encSymKey)
			throws Exception {
		byte[] symKey = null;
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, priKey);
		symKey = cipher.doFinal(encSymKey);
		return symKey;
	}
}
