package com.dream.magic.fido.uaf.auth.assertion;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * <p>
 * RegAssertion <br>
 * <br>
 * FIDO Registration Assertion 객체
 * 
 */
public class RegAssertion {
	/** Authenticator ID (Aaid size = 9 byte)*/
	private byte[] AAID;
	/** Authenticator Version */
	private Short authenticatorVersion;
	/** Registration 과정정의 인증방식 의미 */
	private Byte authenticationMode;
	/** 서명 알고리즘 및 인코딩 */
	private Short signatureAlgAndEncoding;
	/** public key에 대한 알고리즘 */
	private Short publicKeyAlgAndEncoding;
	/** final challenge */
	private byte[] finalChallenge;
	/** key ID */
	private byte[] keyId;
	/** sign counter */
	private Integer signCounter;
	/** registration counter */
	private Integer regCounter;
	/** public key 값 */
	private byte[] publicKey;
	/** true면 Attestation Basic Full, false면 Attestation Basic Surrogate */
	private boolean attestationBasicFull;
	/** 서명 데이터 */
	private byte[] signature;
	/** 인증서 데이터 */
	private byte[][] certificates;
	/** KRD 인코딩된 전문 데이터 */
	private byte[] kRD;

	public short calcTLVSize() throws AuthException {
		// The extra 4 is the outer RegAssertion tag (2) and length (2), matching the buffer
		// allocated in encode.
		short size = (short) (4 + calcVSize_RegAssertion());
		return size;
	}

	/**
	 * <p>
	 * calcVSize_AttestationBasicFull <br>
	 * <br>
	 * RegAssertionBasicFull Size 계산
	 *
	 * @return value size
	 * @throws AuthException 인증 exception
	 */
	private short calcVSize_AttestationBasicFull() throws AuthException {
		if (signature == null) {
			throw new AuthException("Signature가 없음");
		}
		if (certificates == null) {
			throw new AuthException("TLV가 Attestation Basic으로 인코딩되어 있는데 인증서가 없음");
		}
		// 4 + signature length is the signature TLV. Each certificate then adds its own 4-byte
		// header. An empty certificates array is accepted and yields only the signature TLV.
		int size = 4 + this.signature.length;
		int sizeTmp = 0;
		for (int i = 0; i < certificates.length; i++) {
			sizeTmp += 4;
			// A null entry is rejected while sizing, so the encoder loop can read every
			// certificate length without checking.
			if (certificates[i] == null) {
				throw new AuthException("인증서가 잘 못 디코딩됨");
			}
			sizeTmp += certificates[i].length;
		}
		size += sizeTmp;
		return (short) size;
	}

	/**
	 * <p>
	 * calcVSize_AttestationBasicSurrogate <br>
	 * <br>
	 * AttestationBasicSurrogate Size 계산
	 * 
	 * @return value size
	 * @throws AuthException 인증 exception
	 */
	private short calcVSize_AttestationBasicSurrogate() throws AuthException {
		if (signature == null) {
			throw new AuthException("Signature가 설정되어 있지 않음");
		}
		// Surrogate attestation carries only the signature TLV, and certificates are never read on
		// this path.
		int size = 4 + signature.length;
		return (short) size;
	}

	/**
	 * <p>
	 * calcVSize_KRD <br>
	 * <br>
	 * KRD Size 계산
	 * 
	 * @return value size
	 * @throws AuthException 인증 exception
	 */
	private short calcVSize_KRD() throws AuthException {
		checkKRDFieldExistence();
		// AAID TLV (4 + 9) + assertion info TLV (4 + 7) + final challenge tag/length (4)
		int size = 28 + finalChallenge.length;
		size += 2 + 2 + keyId.length; // KeyID TLV
		size += 2 + 2 + 4 + 4; // counters TLV
		size += 2 + 2 + publicKey.length; // public key TLV
		return (short) size;
	}

	/**
	 * <p>
	 * calcVSize_RegAssertion <br>
	 * <br>
	 * RegAssertion Size 계산
	 * 
	 * @return value size
	 * @throws AuthException 인증 exception
	 */
	private short calcVSize_RegAssertion() throws AuthException {
		// Each nested element adds its own 4-byte tag/length header on top of its value size.
		short size1 = (short) (4 + calcVSize_KRD());
		short size2;
		if (attestationBasicFull) {
			size2 = (short) (4 + calcVSize_AttestationBasicFull());
		} else {
			size2 = (short) (4 + calcVSize_AttestationBasicSurrogate());
		}
		return (short) (size1 + size2);
	}

	/**
	 * <p>
	 * checkKRDFieldExistence <br>
	 * <br>
	 * KRD 존재성 체크
	 * 
	 * @throws AuthException 인증 exception
	 */
	private void checkKRDFieldExistence() throws AuthException {
		// Check whether mandatory fields exist.
		if (AAID == null || AAID.length != 9) {
			throw new AuthException("AAID가 없거나 길이가 9가 아님");
		}
		if (authenticatorVersion == null) {
			throw new AuthException("AuthenticatorVersion 값이 없음");
		}
		if (authenticationMode == null) {
			throw new AuthException("AuthenticationMode 값이 없음");
		}
		if (signatureAlgAndEncoding == null) {
			throw new AuthException("SignatureAlgAndEncoding 값이 없음");
		}
		if (publicKeyAlgAndEncoding == null) {
			throw new AuthException("PublicKeyAlgAndEncoding 값이 없음");
		}
		if (finalChallenge == null) {
			throw new AuthException("FINAL_CHALLENGE가 없음");
		}
		if (keyId == null) {
			throw new AuthException("KeyID가 없음");
		}
		if (signCounter == null) {
			throw new AuthException("SignCounter가 없음");
		}
		if (regCounter == null) {
			throw new AuthException("RegCounter가 없음");
		}
		if (publicKey == null) {
			throw new AuthException("Public Key가 없음");
		}
	}

	/**
	 * <p>
	 * encode <br>
	 * <br>
	 * 객체 인코딩
	 * 
	 * @return byte array object
	 * @throws AuthException 인증 exception
	 */
	public byte[] encode() throws AuthException {
		short vSize = calcVSize_RegAssertion();
		int offset = 0;
		// Sizes are carried as short, so the whole value, including the nested headers, has to fit
		// in a 16-bit length. For example, a 100-byte challenge, 32-byte key ID, 65-byte public
		// key and 72-byte signature give a value of 4+(28+100+36+12+69)+4+(4+72) = 329.
		byte buffer[] = new byte[4 + vSize];
		TLVHelper.setTag(Registry.Tag_UAFV1_Reg_Assertion, buffer, offset);
		offset += 2;
		TLVHelper.setLength(vSize, buffer, offset);
		offset += 2;
		// The sub-encoders return a complete TLV, tag and length included. That is why the parent
		// copies them with setValue and adds no header of its own.
		byte[] kRDTmp = this.encode_KRD();
		TLVHelper.setValue(kRDTmp, buffer, offset);
		offset += kRDTmp.length;
		// The flag alone decides which attestation block follows the KRD. It has to match the
		// branch in calcVSize_RegAssertion, or the final offset check fails.
		if (this.attestationBasicFull == true) {
			kRDTmp = this.encode_AttestationBasicFull();
		} else {
			kRDTmp = this.encode_AttestationBasicSurrogate();
		}
		TLVHelper.setValue(kRDTmp, buffer, offset);
		offset += kRDTmp.length;
		// Guards the size methods against drift from the encode methods. Every tag, header or
		// field added to an encoder must also be counted in the matching calcVSize method, or this
		// throws.
		if (offset != buffer.length) {
			throw new AuthException("RegAssertion TLV 버퍼 크기와 모든 요소 인코딩 크기의 합이 서로 다름");
		}
		return buffer;
	}

	/**
	 * <p>
	 * encode_AttestationBasicFull <br>
	 * <br>
	 * RegAssertion Full 객체 인코딩
	 * 
	 * @return byte array object
	 * @throws AuthException 인증 exception
	 */
	public byte[] encode_AttestationBasicFull() throws AuthException {
		short vSize = calcVSize_AttestationBasicFull();
		int offset = 0;
		byte buffer[] = new byte[4 + vSize];
		// The same tag value is returned by getAttestationType when the flag is true.
		TLVHelper.setTag(Registry.Tag_Attestation_Basic_Full, buffer, offset);
		offset += 2;
		TLVHelper.setLength(vSize, buffer, offset);
		offset += 2;

		TLVHelper.setTag(Registry.Tag_Signature, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) this.signature.length, buffer, offset);
		offset += 2;
		TLVHelper.setValue(this.signature, buffer, offset);
		offset += this.signature.length;

		// The certificates are written in array order, each as its own TLV after the signature.
		for (int i = 0; i < this.certificates.length; i++) {
			TLVHelper.setTag(Registry.Tag_Attestation_Cert, buffer, offset);
			offset += 2;
			TLVHelper.setLength((short) this.certificates[i].length, buffer, offset);
			offset += 2;
			TLVHelper.setValue(this.certificates[i], buffer, offset);
			offset += this.certificates[i].length;
		}

		return buffer;
	}

	/**
	 * <p>
	 * encode_AttestationBasicSurrogate <br>
	 * <br>
	 * RegAssertion Surrogate 객체 인코딩
	 * 
	 * @return byte array object
	 * @throws AuthException 인증 exception
	 */
	public byte[] encode_AttestationBasicSurrogate() throws AuthException {
		short vSize = this.calcVSize_AttestationBasicSurrogate();
		int offset = 0;
		byte buffer[] = new byte[4 + vSize];

		// The same tag value is returned by getAttestationType when the flag is false.
		TLVHelper.setTag(Registry.Tag_Attestation_Basic_Surrogate, buffer, offset);
		offset += 2;
		TLVHelper.setLength(vSize, buffer, offset);
		offset += 2;

		TLVHelper.setTag(Registry.Tag_Signature, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) this.signature.length, buffer, offset);
		offset += 2;
		// The signature is the last field, so offset is not advanced and the buffer ends exactly
		// here.
		TLVHelper.setValue(this.signature, buffer, offset);

		return buffer;
	}

	/**
	 * <p>
	 * encode_KRD <br>
	 * <br>
	 * KRD 객체 인코딩
	 * 
	 * @return byte array object
	 * @throws AuthException 인증 exception
	 */
	public byte[] encode_KRD() throws AuthException {
		// This call also runs checkKRDFieldExistence, so it must stay before any field is read
		// below. Otherwise a missing field fails with a NullPointerException instead of an
		// AuthException.
		short vSize = calcVSize_KRD();
		int offset = 0;
		byte buffer[] = new byte[4 + vSize];
		TLVHelper.setTag(Registry.Tag_UAFV1_KRD, buffer, offset);
		offset += 2;
		TLVHelper.setLength(vSize, buffer, offset);
		offset += 2;

		TLVHelper.setTag(Registry.Tag_AAID, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) AAID.length, buffer, offset);
		offset += 2;
		TLVHelper.setValue(AAID, buffer, offset);
		offset += AAID.length;

		TLVHelper.setTag(Registry.Tag_Assertion_Info, buffer, offset);
		offset += 2;
		// The 7 covers version (2), mode (1), signature alg (2) and public key alg (2), written in
		// that order below.
		TLVHelper.setLength((short) 7, buffer, offset);
		offset += 2;
		TLVHelper.setShortValue(authenticatorVersion, buffer, offset);
		offset += 2;
		// Unboxing the Byte relies on checkKRDFieldExistence having rejected null.
		buffer[offset++] = authenticationMode;
		TLVHelper.setShortValue(this.signatureAlgAndEncoding, buffer, offset);
		offset += 2;
		TLVHelper.setShortValue(this.publicKeyAlgAndEncoding, buffer, offset);
		offset += 2;

		TLVHelper.setTag(Registry.Tag_Final_Challenge, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) finalChallenge.length, buffer, offset);
		offset += 2;
		TLVHelper.setValue(finalChallenge, buffer, offset);
		offset += finalChallenge.length;

		TLVHelper.setTag(Registry.Tag_KeyId, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) keyId.length, buffer, offset);
		offset += 2;
		TLVHelper.setValue(keyId, buffer, offset);
		offset += keyId.length;

		TLVHelper.setTag(Registry.Tag_Counters, buffer, offset);
		offset += 2;
		// The 8 is two 4-byte ints, signCounter first and then regCounter, matching the 2 + 2 + 4
		// + 4 counted in calcVSize_KRD.
		TLVHelper.setLength((short) 8, buffer, offset);
		offset += 2;
		TLVHelper.setIntValue(signCounter, buffer, offset);
		offset += Integer.SIZE / 8;
		TLVHelper.setIntValue(regCounter, buffer, offset);
		offset += Integer.SIZE / 8;

		TLVHelper.setTag(Registry.Tag_Pub_Key, buffer, offset);
		offset += 2;
		TLVHelper.setLength((short) publicKey.length, buffer, offset);
		offset += 2;
		// The public key is the last KRD field, so offset is not advanced.
		TLVHelper.setValue(publicKey, buffer, offset);

		return buffer;
	}

	/**
	 * <p>
	 * equal <br>
	 * <br>
	 * 객체 동일성 체크
	 * 
	 * @return true or false
	 */
	public boolean equal(RegAssertion other) {
		// Compares every encoded field plus the attestation flag, but not kRD. Two objects with
		// different stored KRD bytes can therefore still be equal.
		if (other == null) {
			return false;
		}
		if (!FIDODebug.equal(AAID, other.getAAID())) {
			return false;
		}
		if (!FIDODebug.equal(this.authenticatorVersion, other.getAuthenticatorVersion())) {
			return false;
		}

		if (!FIDODebug.equal(this.authenticationMode, other.getAuthenticationMode())) {
			return false;
		}

		if (!FIDODebug.equal(this.signatureAlgAndEncoding, other.getSignatureAlgAndEncoding())) {
			return false;
		}

		if (!FIDODebug.equal(this.publicKeyAlgAndEncoding, other.getPublicKeyAlgAndEncoding())) {
			return false;
		}

		if (!FIDODebug.equal(finalChallenge, other.getFinalChallenge())) {
			return false;
		}

		if (!FIDODebug.equal(keyId, other.getKeyId())) {
			return false;
		}

		if (!FIDODebug.equal(signCounter, other.getSignCounter())) {
			return false;
		}

		if (!FIDODebug.equal(regCounter, other.getRegCounter())) {
			return false;
		}

		if (!FIDODebug.equal(publicKey, other.getPublicKey())) {
			return false;
		}

		// Signature and certificates are compared even in surrogate mode, where certificates are
		// never encoded.
		if (this.isAttestationBasicFull() != other.isAttestationBasicFull()) {
			return false;
		}

		if (!FIDODebug.equal(signature, other.getSignature())) {
			return false;
		}

		if (!FIDODebug.equal(certificates, other.getCertificates())) {
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * getAAID <br>
	 * <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getAAID() {
		return AAID;
	}

	/**
	 * <p>
	 * getAttestationType <br>
	 * <br>
	 * 
	 * @return Tag
	 */
	public short getAttestationType() {
		// These must stay equal to the tags written by encode_AttestationBasicFull and
		// encode_AttestationBasicSurrogate.
		if (this.isAttestationBasicFull()) {
			return Registry.Tag_Attestation_Basic_Full;
		} else {
			return Registry.Tag_Attestation_Basic_Surrogate;
		}
	}

	/**
	 * <p>
	 * getAuthenticationMode <br>
	 * <br>
	 * 
	 * @return byte
	 */
	public Byte getAuthenticationMode() {
		return authenticationMode;
	}

	/**
	 * <p>
	 * getAuthenticatorVersion <br>
	 * <br>
	 * 
	 * @return short
	 */
	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	/**
	 * <p>
	 * getCertificates <br>
	 * <br>
	 * 
	 * @return byte[][]
	 */
	public byte[][] getCertificates() {
		return certificates;
	}

	/**
	 * <p>
	 * getFinalChallenge <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getFinalChallenge() {
		return finalChallenge;
	}

	/**
	 * <p>
	 * getKeyId <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getKeyId() {
		return keyId;
	}

	/**
	 * <p>
	 * getKRD <br>
	 * <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getKRD() {
		return kRD;
	}

	/**
	 * <p>
	 * getPublicKey <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * <p>
	 * getPublicKeyAlgAndEncoding <br>
	 * <br>
	 * 
	 * @return Publickey alg and encoding
	 */
	public Short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	/**
	 * <p>
	 * getRegCounter <br>
	 * <br>
	 * 
	 * @return Registration counter
	 */
	public Integer getRegCounter() {
		return regCounter;
	}

	/**
	 * <p>
	 * getSignature <br>
	 * <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * <p>
	 * getSignatureAlgAndEncoding <br>
	 * <br>
	 * 
	 * @return Signature alg and encoding
	 */
	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	/**
	 * <p>
	 * getSignCounter <br>
	 * <br>
	 * 
	 * @return Sign counter
	 */
	public Integer getSignCounter() {
		return signCounter;
	}

	/**
	 * <p>
	 * isAttestationBasicFull <br>
	 * <br>
	 * 
	 * @return true or false
	 */
	public boolean isAttestationBasicFull() {
		return attestationBasicFull;
	}

	/**
	 * <p>
	 * setAAID <br>
	 * <br>
	 * AAID 설정 (byte array)
	 * 
	 * @param aAID Authenticator Attestation ID
	 */
	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	/**
	 * <p>
	 * setAttestationBasicFull <br>
	 * <br>
	 * true면 attestation basic full, false면 attestation basic surrogate로 인코딩
	 * 
	 * @param attestationBasicFull basic full true or false
	 */
	public void setAttestationBasicFull(boolean attestationBasicFull) {
		this.attestationBasicFull = attestationBasicFull;
	}

	/**
	 * <p>
	 * setAuthenticationMode <br>
	 * <br>
	 * 인증 모드 설정
	 * 
	 * @param authenticationMode 인증 모드 값
	 */
	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	/**
	 * <p>
	 * setAuthenticatorVersion <br>
	 * <br>
	 * 인증기 버전 설정 
	 * 
	 * @param authenticatorVersion 버전 값
	 */
	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	/**
	 * <p>
	 * setCertificates <br>
	 * <br>
	 * 인증서 설정
	 * 
	 * @param certificates byte array object
	 */
	public void setCertificates(byte[][] certificates) {
		this.certificates = certificates;
	}

	/**
	 * <p>
	 * setFinalChallenge <br>
	 * <br>
	 * final challenge 값 설정 
	 * 
	 * @param finalChallenge challenge 값
	 */
	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}

	/**
	 * <p>
	 * setKeyId <br>
	 * <br>
	 * key ID 설정
	 * 
	 * @param keyId
	 */
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	/**
	 * <p>
	 * setKRD <br>
	 * <br>
	 * KRD 설정
	 * 
	 * @param kRD
	 */
	void setKRD(byte[] kRD) {
		// kRD is stored only for reading back through getKRD. encode always rebuilds the KRD from
		// the individual fields and never reads this.
		this.kRD = kRD;
	}

	/**
	 * <p>
	 * setPublicKey <br>
	 * <br>
	 * Public key 설정
	 * 
	 * @param publicKey
	 */
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * <p>
	 * setPublicKeyAlgAndEncoding <br>
	 * <br>
	 * Public key 인코딩 알고리즘 설정
	 * 
	 * @param publicKeyAlgAndEncoding publickey 인코딩 algorithm
	 */
	public void setPublicKeyAlgAndEncoding(Short publicKeyAlgAndEncoding) {
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	/**
	 * <p>
	 * setRegCounter <br>
	 * <br>
	 * Registration counter 설정
	 * 
	 * @param regCounter
	 */
	public void setRegCounter(Integer regCounter) {
		this.regCounter = regCounter;
	}

	/**
	 * <p>
	 * setSignature <br>
	 * <br>
	 * 서명 값을 설정 
	 * 
	 * @param signature
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * <p>
	 * setSignatureAlgAndEncoding <br>
	 * <br>
	 * 서명 값 인코딩 설정
	 * 
	 * @param signatureAlgAndEncoding
	 */
	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}

	/**
	 * <p>
	 * setSignCounter <br>
	 * <br>
	 * 서명 카운터 설정
	 * 
	 * @param signCounter
	 */
	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}

	/**
	 * <p>
	 * toString <br>
	 * <br>
	 * <br>
	 * 
	 * @return 객체 문자열 표현
	 */
	@Override
	public String toString() {

		return "RegAssertion [AAID=" + Arrays.toString(AAID) + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode + ", signatureAlgAndEncoding="
				+ signatureAlgAndEncoding + ", publickKeyAlgAndEncoding=" + publicKeyAlgAndEncoding
				+ ", finalChallenge=" + Arrays.toString(finalChallenge) + ", keyId=" + Arrays.toString(keyId)
				+ ", signCounter=" + signCounter + ", regCounter=" + regCounter + ", publicKey="
				+ Arrays.toString(publicKey) + ", attestationBasicFull=" + attestationBasicFull + ", signature="
				+ Arrays.toString(signature) + ", certificates=" + Arrays.toString(certificates) + ", kRD="
				+ Arrays.toString(kRD) + "]";
	}
}
