/*
 * Handles a registration command in two stages. preRegiProcess decodes the TLV command and
 * recovers the wrap key, decrypting it with a hardware Android Keystore entry when one is
 * supported. It also pulls out the certificate extension data and returns both in a Bundle under
 * the two regKey_ names. The caller passes those values back into process, which hands them with
 * the raw command to AuthCore.processRegister, together with this instance. The remaining helpers
 * build and sign a registration assertion, raise the registration counter and store a key record,
 * encode error responses, and append signed data and certificates to a response as extensions.
 */
package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.dream.magic.fido.authenticator.auth.AuthCore;
import com.dream.magic.fido.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.dream.magic.fido.authenticator.common.auth.command.ExtensionCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmd;
import com.dream.magic.fido.authenticator.common.auth.command.RegisterCmdResp;
import com.dream.magic.fido.authenticator.common.auth.crypto.AndroidKeyStore;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.Authenticator;
import com.dream.magic.fido.authenticator.common.auth.db.KeyInfo;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.authenticator.local.kfido.KCertInfo;
import com.dream.magic.fido.authenticator.local.kfido.KRegCert;
import com.dream.magic.fido.authenticator.local.kfido.KSignedDataUtill;
import com.dream.magic.fido.uaf.auth.assertion.RegAssertion;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.ByteHelper;
import com.dreamsecurity.jcaos.x509.X509Certificate;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;

public class Auth_Register {
	private final static String TAG = Auth_Register.class.getSimpleName();

	/**
	 * Bundle key under which preRegiProcess stores the recovered wrap key; a caller reading the
	 * Bundle must use this same string.
	 */
	public final String regKey_baWrapKey = "regKey_WrapKey";
	/**
	 * Bundle key for the ID_KFIDO_CERTIFICATE extension data; the entry is absent when the command
	 * carries no such extension.
	 */
	public final String regKey_baKCertCMD = "regKey_KCertCMD";
	
	// Encrypted attestation key material (placeholder values)
	private byte [] baEncAttA101 = {};
	
	private byte[] baEncPartKeyA101 = {};

	private byte [] baEncAttA201 = {};

	private byte [] baEncPartKeyA201 = {};
	
	
	/**
	 * Scans the command's extensions in order and returns the data of the first one whose ID, read
	 * as a String, equals ID_KFIDO_CERTIFICATE ignoring case. It returns null when there are no
	 * extensions or none match.
	 */
	private byte[] getKCert(RegisterCmd regCmd) {
		byte[] devSn = null;
			
		ExtensionCmd[] extCmds;
		extCmds = regCmd.getExtensionCmd();
		
		if (extCmds != null) {
			for (int i=0; i<extCmds.length; i++) {
				String identifier = new String(extCmds[i].getIDCmd());
				if (identifier.equalsIgnoreCase("ID_KFIDO_CERTIFICATE")) {
					devSn = extCmds[i].getDataCmd();
					break;
				}
			}
		}
		
		return devSn;
	}
	
	/**
	 * Returns null on any failure, whether decoding or keystore decryption. The error TLV built in
	 * those branches is only logged and never returned, so a null Bundle is the caller's only
	 * failure signal.
	 */
	public Bundle preRegiProcess(final Context context, final byte[] registerCmd) {
		RegisterCmd regCmd;
		byte [] respMsg = null;
		Bundle bundle = new Bundle();

		// Request 메시지 
		FAuthLog.debug(TAG, "Auth_Register 요청 메시지: " + ByteHelper.byteArrayToHexString(registerCmd));

		// 입력값 디코딩 (입력값 TLV 형식 검사)
		try {
			// decode also checks the TLV layout, so a malformed command ends here before any
			// database or keystore access.
			regCmd = RegisterCmd.decode(registerCmd);
		} catch (AuthException authExcep) {
			respMsg = getErrorTLV((short) 1);
			FAuthLog.error(TAG, "Auth_Register 응답 메시지(명령어 디코딩에 실패함): " + ByteHelper.byteArrayToHexString(respMsg));
	    	return null;
		}

		byte[] baWrappedKey = null;
		byte[] baKCertCMD = null;
		Authenticator authenticator;
		AuthDBHelper dbHelper;
		
		dbHelper = AuthDBHelper.getInstance(context);
		// The authenticator row is chosen by the index carried inside the command, not by AAID.
		authenticator = dbHelper.getAuthenticator(regCmd.getAuthenticatorIndex());

		if (AndroidKeyStore.isHWSupported()) {
			try {
				// Key 정보 획득
				String AAID = new String(authenticator.getAAID());
				KeyStore.PrivateKeyEntry keyPair = AndroidKeyStore.getHWAuthKeyPair(AAID);
				
				// A missing hardware key pair for this AAID leads to recovery: the authenticator
				// info is uninstalled and reinstalled. The row is then reloaded by AAID so the
				// wrap key read below comes from the fresh install, and the key pair lookup is
				// tried once more.
				if(keyPair == null)
				{
					FAuthLog.debug(TAG,"//pre 1) 전체 삭제");
					ASMInstallAuth.uninstallAuthenticatorInfo(context, AAID);				
					FAuthLog.debug(TAG,"/pre 2) 다시 Auth 설치");
					ASMInstallAuth.installAuthenticatorInfo(context, AAID);							
					FAuthLog.debug(TAG,"/pre 3) Authenticator 재설정");
					
					authenticator = dbHelper.getAuthenticator(authenticator.getAAID());
					
					keyPair = AndroidKeyStore.getHWAuthKeyPair(AAID);
				}
				
				// Android Key Store에 저장된 Key를 이용하여 암호화된 데이터 복호화
				byte[] baTempWrappedKey = authenticator.getWrapKey();
				// The stored wrap key is encrypted under the hardware key, so it must be decrypted
				// here; the non-hardware branch below uses the stored bytes as they are.
				baWrappedKey = AndroidKeyStore.decryptEncryptedKeyData(keyPair, baTempWrappedKey);
				FAuthLog.debug(TAG, "[PreProcess] Android Key Store를 이용하여 복호");
			} catch (AuthException ex) {
				respMsg = getErrorTLV((short) 1);
				FAuthLog.error(TAG, "Auth_Register 응답 메시지(AuthPrivateKey로 Wrap Key와 Attestation Private Key를 복호화하는데 실패함): " + ByteHelper.byteArrayToHexString(respMsg));
				return null;
			}
		}
		else {
			baWrappedKey = authenticator.getWrapKey();
			FAuthLog.debug(TAG, "일반 복호화");
		}

		// A null wrap key is simply left out of the Bundle rather than treated as an error.
		if (baWrappedKey != null) {
			bundle.putByteArray(regKey_baWrapKey, baWrappedKey);
		}
		
		baKCertCMD = getKCert(regCmd);
		if (baKCertCMD != null) {
			bundle.putByteArray(regKey_baKCertCMD, baKCertCMD);
		}
		
		return bundle;
	}
	
	
	
	/**
	 * Creates a new AuthCore for each call and passes this instance along with the values that
	 * preRegiProcess produced. Any exception from processRegister propagates to the caller.
	 */
	public byte[] process(final Context context, final byte[] registerCmd, final KCertInfo kCertInfo,
			final byte[] wrapKey, final byte[] kCertCMD, final byte[] baACSD)
			throws Exception {
		
		AuthCore newAuthApi = new AuthCore(context);
		
		String currFuncName = "processRegister";
		FAuthLog.debug(TAG, "================== JNI " + currFuncName + " Start ===================");
		byte[] regResponse = newAuthApi.processRegister(this, registerCmd, kCertInfo, wrapKey, kCertCMD, baACSD); 
		FAuthLog.debug(TAG, "================== JNI " + currFuncName + " Finish ===================");
		
		return regResponse;
	}

	/**
	 * True only for Tag_Attestation_Basic_Full when the authenticator allows full attestation, or for Tag_Attestation_Basic_Surrogate when it
	 * allows surrogate. Any other value gives false. A null type throws NullPointerException on
	 * unboxing.
	 */
	private static boolean isAttestationTypeSupported(final Short attestationType, final Authenticator authenticator) {
		if (attestationType.shortValue() == Registry.Tag_Attestation_Basic_Full) {
			if(authenticator.isAttestationFull()) {
				return true;
			} else {
				return false;
			}
		} else if (attestationType.shortValue() == Registry.Tag_Attestation_Basic_Surrogate) {
			if(authenticator.isAttestationSurrogate()) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}	

	/**
	 * Builds a response that holds only the status code. If encoding throws AuthException, it
	 * returns null instead of an encoded error.
	 */
	public static byte[] getErrorTLV(final short statusCode) {
		RegisterCmdResp regCmdResp = new RegisterCmdResp();
		regCmdResp.setStatusCode(statusCode);
		
		byte[] ret = null;
		
		try {
			ret = regCmdResp.encode();
		} catch (AuthException exce) {
			// Do nothing
		}
		
		return ret;
	}
	
	/**
	 * Fills the assertion from the authenticator row and command, generates a fresh key ID, and
	 * signs the KRD encoding. The signing key depends on the attestation type in the command, so a
	 * null attestation type fails on unboxing.
	 */
	private static RegAssertion createRegAssertion(AuthDBHelper authDBHelper, final RegisterCmd regCmd, final Authenticator authenticator, final KeyPair keyPair)
			throws AuthException {
		// Registration Assertion 생성
		RegAssertion regAssertion = new RegAssertion();
		
		regAssertion.setAAID(authenticator.getAAID());
		// The version is fixed at 1, and the mode is always the explicitly verified value whatever
		// the command requests.
		regAssertion.setAuthenticatorVersion((short) 1);
		regAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Verified); // 1(Value_User_Explicitly_Verified)만 지원
		regAssertion.setPublicKeyAlgAndEncoding(authenticator.getPublicKeyAlgandEncoding());
		regAssertion.setSignatureAlgAndEncoding(authenticator.getAuthenticationAlg());
		regAssertion.setFinalChallenge(regCmd.getFinalChallenge());
		
		// Draws 32 random bytes and redraws them until the database reports no existing key with
		// that ID under this AAID, so each key ID is unique per authenticator.
		byte[] kid = new byte[32];		// 32바이트 크기
		try {
			CryptoHelper.generateRandom(kid);			
		} catch(AuthException e) {
			FAuthLog.error(TAG, "KeyId 생성에 실패함");
			throw new AuthException("KeyId 생성에 실패함");
		}
		
		while(authDBHelper.isKeyIdAlreadlyExist(authenticator.getAAID(), kid))
		{
			try {
				CryptoHelper.generateRandom(kid);
			} catch(AuthException e) {
				FAuthLog.error(TAG, "KeyId 생성에 실패함");
				throw new AuthException("KeyId 생성에 실패함");
			}
		}
		
		regAssertion.setKeyId(kid);	
		regAssertion.setRegCounter(authenticator.getRegCounter());
		// A new registration always starts its sign counter at 0; the registration counter is the
		// authenticator's current value, not an incremented one.
		regAssertion.setSignCounter(0);
		
		// 공개키 생성
		
		byte[] pubKeyBytes = null;
		
		try {
			pubKeyBytes = CryptoHelper.getPublicKeyBytesfromPublicKey(keyPair.getPublic(), authenticator.getPublicKeyAlgandEncoding(), authenticator.getAuthenticationAlg());
		} catch(AuthException e) {
			FAuthLog.error(TAG, "공개키 생성에 실패함");
			throw new AuthException("공개키 생성에 실패함");
		}
		
		regAssertion.setPublicKey(pubKeyBytes);
		
		// 서명
		byte[] signature = null;
		
		try {
			// Taken after every KRD field, public key included, has been set, and before the
			// signature and certificates are attached, so those two are not part of the signed
			// bytes.
			byte[] rawData = regAssertion.encode_KRD();
			FAuthLog.debug(TAG, "KRD : " + Base64.encodeToString(rawData.clone(), Base64.DEFAULT));
			short signAlg = authenticator.getAuthenticationAlg();
			
			// Attestation Type 설정
			if(regCmd.getAttestationType().shortValue() == Registry.Tag_Attestation_Basic_Full) {
				regAssertion.setAttestationBasicFull(true);
				
				// Full Basic Attestation을 위한 서명
				PrivateKey attestPrivKey = CryptoHelper.getPrivateKeyfromBytes(authenticator.getAttestPrivKey(), signAlg);
				signature = CryptoHelper.sign(attestPrivKey, rawData, signAlg);				
				regAssertion.setSignature(signature);
				
				// Attestation Key에 대한 인증서
				byte[][] certs = authDBHelper.getAttestationCerts(authenticator.getAAID());
				regAssertion.setCertificates(certs);
			} else {
				regAssertion.setAttestationBasicFull(false);

				// Self Attestation을 위한 서명
				signature = CryptoHelper.sign(keyPair.getPrivate(), rawData, signAlg);				
				regAssertion.setSignature(signature);			
			}
		} catch(AuthException e) {
			FAuthLog.error(TAG, "서명 값 생성에 실패함");
			throw new AuthException("서명 값 생성에 실패함");
		}
		
		return regAssertion;		
	}
	
	/**
	 * Returns false as soon as a step fails. The counter update runs first, so a failed key insert
	 * still leaves the counter raised by one; for example, a count of 4 becomes 5 even if no key
	 * row is added.
	 */
	private static boolean updateDBInfo(AuthDBHelper authDBHelper, final Authenticator authenticator, final byte [] keyId, final byte []rsaKeyBytes) {
		int nRegCnt = authenticator.getRegCounter();
		
		// 인증장치의 등록 카운터 1 증가
		if(!authDBHelper.updateRegCounter(authenticator.getAAID(), nRegCnt + 1)) {
			FAuthLog.error(TAG, "등록 카운터 1 증가에 실패함 : " + nRegCnt);
			return false;
		}
		
		KeyInfo keyInfo = new KeyInfo();
		
		keyInfo.setAAID(authenticator.getAAID());
		// The keyId argument goes into the access-token field and rsaKeyBytes into the key-id
		// field.
		keyInfo.setkHAccessToken(keyId);
		keyInfo.setKeyId(rsaKeyBytes);
		keyInfo.setSignCounter(0);
		
		if(!authDBHelper.insertKeyInfo(keyInfo)) {
			FAuthLog.error(TAG, "키 정보를 DB에 삽입하는데 실패함 " + keyInfo.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Changes the response only when isKFidoClient is true. Entries are added in this order: own
	 * signed data if it signs, one per RP signed data that signs successfully, the signing
	 * certificate, then the KM certificate if present. All use tag Tag_Critical_Extension and differ only by ID string.
	 */
	private void setExtensionCmd(KRegCert regCert, final RegAssertion regAssertion,
			final RegisterCmdResp regCmdResp, final ArrayList<byte[]> rpSignedDatas,
			boolean isKFidoClient)
			throws AuthException {
		
		ExtensionCmd[] extCmd = null;
		
		ArrayList<ExtensionCmd> extCmds = new ArrayList<ExtensionCmd>();
		
		if (isKFidoClient) {
			int nExtCmdNum = 0;

			// signed_data 요청 값 생성
			byte[] krdSd = null;
			// createSignedData catches every exception itself and returns null on failure,
			// including a null regCert. In that case no ID_KFIDO_SIGNED_DATA entry is added and
			// the remaining entries are still built.
			try {
				krdSd = createSignedData(regCert, regAssertion.encode_KRD());
			} catch (AuthException e) {
				e.printStackTrace();
			}
			
			if (krdSd != null) {
				ExtensionCmd extCmdSD = new ExtensionCmd();
				extCmdSD.setTagCmd(Registry.Tag_Critical_Extension);
				extCmdSD.setIDCmd("ID_KFIDO_SIGNED_DATA".getBytes());
				extCmdSD.setDataCmd(krdSd);
				extCmds.add(extCmdSD);
				nExtCmdNum++;
				FAuthLog.debug(TAG, " >>>> ID_KFIDO_SIGNED_DATA : " + new String(krdSd));
			}

			if (rpSignedDatas != null) {
				// rp용 signed_data 추가 하는 부분
				if(regCert != null) {
					if(rpSignedDatas.size() > 0) {
						KSignedDataUtill sdUtill = null;
						byte[] rpSignedData = null;
						
						FAuthLog.debug(TAG, ">> Generate SignedData Ext for sending to RPClient");
						
						sdUtill = new KSignedDataUtill();
						for (int i=0; i<rpSignedDatas.size(); i++) {
							// Each RP payload is signed separately with the same signing
							// certificate and key. A payload whose signing returns null is
							// skipped, so the count can be lower than the list size.
							rpSignedData = sdUtill.getSignedData(regCert.getSignCert(), regCert.getSignPriKey(), rpSignedDatas.get(i));
							if (rpSignedData != null) {
								ExtensionCmd extCmdSD_RP = new ExtensionCmd();
								extCmdSD_RP.setTagCmd(Registry.Tag_Critical_Extension);
								extCmdSD_RP.setIDCmd("ID_KFIDO_RP_SIGNED_DATA".getBytes());
								extCmdSD_RP.setDataCmd(rpSignedData);
								extCmds.add(extCmdSD_RP);
								nExtCmdNum++;
							}
						}
					}
				}
			}
			
			if (regCert != null) {
				X509Certificate signCert = regCert.getSignCert();
				byte[] signCertByte = signCert.getEncoded();
				
				ExtensionCmd extCmdSignCert = new ExtensionCmd();
				extCmdSignCert.setTagCmd(Registry.Tag_Critical_Extension);
				extCmdSignCert.setIDCmd("ID_KFIDO_SIGNCERT".getBytes());
				extCmdSignCert.setDataCmd(signCertByte);
				extCmds.add(extCmdSignCert);
				nExtCmdNum++;
				
				X509Certificate kmCert = regCert.getKmCert();
				if (kmCert != null) {
					byte[] kmCertByte = kmCert.getEncoded();
					
					ExtensionCmd extCmdKMCert = new ExtensionCmd();
					extCmdKMCert.setTagCmd(Registry.Tag_Critical_Extension);
					extCmdKMCert.setIDCmd("ID_KFIDO_KMCERT".getBytes());
					extCmdKMCert.setDataCmd(kmCertByte);
					extCmds.add(extCmdKMCert);
					nExtCmdNum++;
				}
			}
			
			// nExtCmdNum is raised once per list add, so the array exactly fits the list and
			// toArray fills it in place. When isKFidoClient is false, extCmd stays null and the
			// response's extensions are left unchanged.
			extCmd = new ExtensionCmd[nExtCmdNum];
		}
		
		if(extCmd != null) {
			extCmds.toArray(extCmd);
			regCmdResp.setExtensionCmd(extCmd);
		}		
		
	}
	
	/**
	 * Signs rawData with the registration certificate's signing certificate and private key. Any
	 * exception, including one from a null regCert, is printed and turned into a null return.
	 */
	private byte[] createSignedData(KRegCert regCert, byte[] rawData) {
		KSignedDataUtill sdUtill = null;
		byte[] signedData = null;
		
		sdUtill = new KSignedDataUtill();
		try {
			signedData = sdUtill.getSignedData(regCert.getSignCert(), regCert.getSignPriKey(), rawData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signedData;
	}
	
}
