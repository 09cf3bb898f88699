package com.dream.magic.fido.uaf.auth.assertion;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.FIDODebug;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * 인증 결과<br/>
 */
public class AuthAssertion {

	/******************* SignedData **************/
	private byte[] AAID; //Authenticator가 속하는 AAID
	private Short authenticatorVersion; //Authenticator의 버전
	private Byte authenticationMode; //인증 시에 사용된 사용자 확인 패턴
	private Short signatureAlgAndEncoding; //서명에 사용된 알고리즘과 인코딩 포맷
	private byte[] authnrNonce; //Authenticator가 생성한 시도 단일성 값
	private byte[] finalChallenge; //서버가 Authenticator에 전달한 Challenge
	private byte[] trContentHash; //Authenticator에 보이는 TransactionContent의 hash값
	private byte[] keyId; //Authenticator의 KeyID
	private Integer signCounter; //Authenticator의 Counter
	/******************* ********** **************/

	/******************* Asset **************/
	private byte[] signature;
	/******************* ********** **************/

	/******************* non-signature **************/
	private byte[] signedData; //AuthAssertion을 검증하기위한 TLV데이터 형태의 SignedData
	/******************* ********** **************/

	/**
	 * TLV 데이터의 크기 = AuthAssertion 구조체의 값 크기 + 4
	 */
	public short calcTLVSize() throws AuthException {

		// The 4 is the 2-byte tag plus the 2-byte length of the outer AuthAssertion TLV.
		return (short) (4 + calcVSize_AuthAssertion());
	}

	/**
	 * AuthAssertion 구조체의 값 크기 = SignedData의 TLV 크기 + signature의 TLV 크기
	 */
	private short calcVSize_AuthAssertion() throws AuthException {

		short calcVSize_AuthAssertion = 0;

		/* SignedData의 TLV 크기 */
		calcVSize_AuthAssertion += (short) (4 + calcVSize_SignedData());
		/* 서명 크기 */
		if(signature == null) {
			// The signature is required before any size or encoding can be computed.
			throw new AuthException("Signature\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc74c");
		} else {
			calcVSize_AuthAssertion += (short) (4 + signature.length);
		}

		return calcVSize_AuthAssertion;
	}

	private short calcVSize_SignedData() throws AuthException {

		// checkFieldExistence must run first. The mode checks below unbox authenticationMode and
		// the size sum reads each array's length, so a null field would otherwise end in
		// NullPointerException instead of AuthException.
		try {
			/* 각 필드 값 존재 여부 확인 */
			checkFieldExistence();
		} catch (AuthException e) {
			throw e;
		}

		/* 각 필드 값 크기 설정 */
		/* AuthenticationMode가 1(사용자 확인 단계)이면 TrContent는 존재하지 않아야 하고,
		 * 2(트랜젝션 확인 단계)인 경우 TrContent가 존재해야한다.
		 */
		if(authenticationMode == 1 && trContentHash != null) {

			throw new AuthException("authenticationMode\uc640 trContentHash\uac00 \ubd80\ud569\ub418\uc9c0 \uc54a\uc74c");
		} else if(authenticationMode == 2 && trContentHash == null) {

			throw new AuthException("authenticationMode\uc640 trContentHash\uac00 \ubd80\ud569\ub418\uc9c0 \uc54a\uc74c");
		}

		// Only modes 1 and 2 are checked against trContentHash. Any other mode value passes with
		// or without a hash.
		int trContentHashLength;
		if(trContentHash == null) {

			trContentHashLength = 0; 
		} else {

			trContentHashLength = trContentHash.length;
		}
		//signedData의 전체 value 크기
		short calcVSize_SignedData = (short) (26 //AAID TLV(4 + 9) + AUTHENTICATOR_VERSION TLV(4 + 5) + AUTHENTICATOR_NONCE tag/length(4)
				+ authnrNonce.length + 2 + 2 //FINAL_CHALLENGE tag/length
				+ finalChallenge.length + 2 + 2 //TRANSACTION_CONTENT_HASH tag/length
				+ trContentHashLength + 2 + 2 //KEY_ID tag/length
				+ keyId.length + 2 //SIGN_CTR tag
				+ 2 + 4); //SIGN_CTR length + value

		// The constant 26 is AAID TLV (4+9) + version TLV (4+5) + nonce tag/length (4). For
		// example, with an 8-byte nonce, a 32-byte challenge, no hash and a 32-byte keyId:
		// 26+8+4+32+4+0+4+32+2+2+4 = 118, so the SignedData TLV is 122 bytes.
		return calcVSize_SignedData;
	}

	/**
	 * AAID must be exactly 9 bytes, because the size constant 26 in calcVSize_SignedData counts 9
	 * AAID bytes. trContentHash is not checked here because it is optional.
	 */
	private void checkFieldExistence() throws AuthException {

		//AAID값 존재 여부 확인 (버퍼 크기 범위 내 유무용)
		if(AAID == null || AAID.length != 9) {

			throw new AuthException("AAID\uac00 \uc5c6\uac70\ub098 \uae38\uc774\uac00 9\uac00 \uc544\ub2d8");
		}

		//AuthenticatorVersion 값 존재 여부 확인
		if(authenticatorVersion == null) {

			throw new AuthException("AuthenticatorVersion \uac12\uc774 \uc5c6\uc74c");
		}

		//AuthenticationMode 값 존재 여부 확인
		if(authenticationMode == null) {

			throw new AuthException("AuthenticationMode \uac12\uc774 \uc5c6\uc74c");
		}

		//SignatureAlgAndEncoding 값 존재 여부 확인
		if(signatureAlgAndEncoding == null) {

			throw new AuthException("SignatureAlgAndEncoding \uac12\uc774 \uc5c6\uc74c");
		}

		//AuthnrNonce 값 존재 여부 확인
		if(authnrNonce == null) {

			throw new AuthException("AUTHENTICATOR_NONCE\uac00 \uc5c6\uc74c");
		}

		//FinalChallenge 값 존재 여부 확인
		if(finalChallenge == null) {

			throw new AuthException("FINAL_CHALLENGE\uac00 \uc5c6\uc74c");
		}

		//KeyID 값 존재 여부 확인
		if(keyId == null) {

			throw new AuthException("KeyID\uac00 \uc5c6\uc74c");
		}

		//SignedCounter 값 존재 여부 확인
		if(signCounter == null) {

			throw new AuthException("Signature Counter\uac00 \uc5c6\uc74c");
		}
	}

	/**
	 * 인증 결과의 TLV 메시지를 생성하기 위함
	 * @return 인증 결과를 TLV 구조의 byte 데이터로 리턴
	 */
	public byte[] encode() throws AuthException {

		int offset = 0;
		short length = (short) 0;
		// This validates every field and the signature before allocating. encode_SignedData
		// computes the SignedData size again when it is called below.
		short vSize = calcVSize_AuthAssertion();
		int tlvSize = vSize + 4;
		byte[] tlvBuffer = new byte[tlvSize];

		/* tag 0x3E02 = UAFTAG_AUTH_ASSERTION */
		TLVHelper.setTag(Registry.Tag_UAFV1_Auth_Assertion, tlvBuffer, offset);
		offset += 2;
		/* length */
		TLVHelper.setLength(vSize, tlvBuffer, offset);
		offset += 2;
		/* value */
		/* SignedData의 메시지 encode */
		byte[] encode_SignedData = this.encode_SignedData();
		TLVHelper.setValue(encode_SignedData, tlvBuffer, offset);
		offset += encode_SignedData.length;

		/* 전자 서명 */
		/* tag 0x2E06 = UAFTAG_SIGNATURE */
		TLVHelper.setTag(Registry.Tag_Signature, tlvBuffer, offset);
		offset += 2;
		/* length */
		length = (short) signature.length;
		TLVHelper.setLength(length, tlvBuffer, offset);
		offset += 2;
		/* value */
		TLVHelper.setValue(signature, tlvBuffer, offset);
		offset += signature.length;

		// The outer size adds 4+signature.length to the SignedData TLV size. Writing both must end
		// exactly at the buffer end.
		if(offset != tlvBuffer.length) {

			throw new AuthException("AuthAssertion TLV \ubc84\ud37c \ud06c\uae30\uc640 \ubaa8\ub4e0 \uc694\uc18c \uc778\ucf54\ub529 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ub2e4\ub984");
		}

		return tlvBuffer;
	}

	/**
	 * SignedData의 TLV 메시지 생성
	 */
	public byte[] encode_SignedData() throws AuthException {

		int offset = 0;
		short vSize = calcVSize_SignedData();
		int tlvSize = vSize + 4;
		byte[] tlvBuffer = new byte[tlvSize];

		/* tag 0x3E04 = UAFTAG_SIGNED_DATA */
		TLVHelper.setTag(Registry.Tag_UAFV1_Signed_Data, tlvBuffer, offset);
		offset += 2;
		/* length */
		TLVHelper.setLength(vSize, tlvBuffer, offset);
		offset += 2;

		/* AAID (tag 0x2E0B) */
		TLVHelper.setTag(Registry.Tag_AAID, tlvBuffer, offset);
		offset += 2;
		//length
		TLVHelper.setLength((short)AAID.length, tlvBuffer, offset);
		offset += 2;
		//value
		TLVHelper.setValue(AAID, tlvBuffer, offset);
		offset += AAID.length;

		/* AuthenticatorVersion, AuthenticationMode, SignatureAlgAndEncoding (tag 0x2E0E) */
		TLVHelper.setTag(Registry.Tag_Assertion_Info, tlvBuffer, offset);
		offset += 2;
		//length
		int bufferLength_version = 2 + 1 + 2;
		// The value is 5 bytes: version (2), mode (1), algorithm and encoding (2). This is the 4+5
		// inside the constant 26.
		TLVHelper.setLength((short)bufferLength_version, tlvBuffer, offset);
		offset += 2;
		//value
		TLVHelper.setShortValue(authenticatorVersion, tlvBuffer, offset);
		offset += 2;
		// The Byte is unboxed and written as a single raw byte between the two shorts.
		tlvBuffer[offset] = authenticationMode;
		offset += 1;
		TLVHelper.setShortValue(signatureAlgAndEncoding, tlvBuffer, offset);
		offset += 2;

		/* AuthnrNonce (tag 0x2E0F) */
		TLVHelper.setTag(Registry.Tag_Authenticator_Nonce, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setLength((short)authnrNonce.length, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setValue(authnrNonce, tlvBuffer, offset);
		offset += authnrNonce.length;

		/* FinalChallenge (tag 0x2E0A) */
		TLVHelper.setTag(Registry.Tag_Final_Challenge, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setLength((short)finalChallenge.length, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setValue(finalChallenge, tlvBuffer, offset);
		offset += finalChallenge.length;

		/* TransactionContentHash (tag 0x2E10) */
		TLVHelper.setTag(Registry.Tag_Transaction_Content_Hash, tlvBuffer, offset);
		offset += 2;
		// The tag and a zero length are written even when there is no hash. This matches the 4
		// tag/length bytes the size formula always counts for this field.
		if(trContentHash == null) {
			//Optional이지만 value가 없는 TLV 필드를 인코딩
			TLVHelper.setLength((short)0, tlvBuffer, offset);
			offset += 2;
		} else {

			TLVHelper.setLength((short)trContentHash.length, tlvBuffer, offset);
			offset += 2;
			TLVHelper.setValue(trContentHash, tlvBuffer, offset);
			offset += trContentHash.length;
		}

		/* KeyID (tag 0x2E09) */
		TLVHelper.setTag(Registry.Tag_KeyId, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setLength((short)keyId.length, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setValue(keyId, tlvBuffer, offset);
		offset += keyId.length;

		/* SignCounter (tag 0x2E0D) */
		TLVHelper.setTag(Registry.Tag_Counters, tlvBuffer, offset);
		offset += 2;
		TLVHelper.setLength((short)4, tlvBuffer, offset);
		offset += 2;
		// Always 4 bytes, matching the fixed 2+4 at the end of the size formula.
		TLVHelper.setIntValue(signCounter, tlvBuffer, offset);
		offset += 4;

		// Any change to the fields written above must be matched in calcVSize_SignedData, or this
		// check throws.
		if(offset != tlvBuffer.length) {

			throw new AuthException("SignedData TLV \ubc84\ud37c \ud06c\uae30\uc640 \ubaa8\ub4e0 \uc694\uc18c \uc778\ucf54\ub529 \ud06c\uae30 \ud569\uc774 \uc11c\ub85c \ub2e4\ub984");
		}

		return tlvBuffer;
	}

	/**
	 * 2개의 AuthAssertion 객체 값 비교
	 */
	public boolean equal(AuthAssertion assertionParam) {

		// Compares all signed fields and the signature. signedData is not compared.
		if(assertionParam == null) {

			return false;
		}
		//0.AAID 값
		if(!FIDODebug.equal(this.AAID, assertionParam.getAAID())) {

			return false;
		}
		//1.AuthenticationMode 값
		if(!FIDODebug.equal(this.authenticationMode, Byte.valueOf(assertionParam.getAuthenticationMode()))) {

			return false;
		}
		//2.AuthenticatorVersion 값
		if(!FIDODebug.equal(this.authenticatorVersion, assertionParam.getAuthenticatorVersion())) {

			return false;
		}
		//3.AuthnrNonce 값
		if(!FIDODebug.equal(this.authnrNonce, assertionParam.getAuthnrNonce())) {

			return false;
		}
		//4.FINAL_CHALLENGE 값
		if(!FIDODebug.equal(this.finalChallenge, assertionParam.getFinalChallenge())) {

			return false;
		}
		//5.KeyID 값
		if(!FIDODebug.equal(this.keyId, assertionParam.getKeyId())) {

			return false;
		}
		//6.Signature 값
		if(!FIDODebug.equal(this.signature, assertionParam.getSignature())) {

			return false;
		}
		//7.SignatureAlgAndEncoding 값
		if(!FIDODebug.equal(this.signatureAlgAndEncoding, assertionParam.getSignatureAlgAndEncoding())) {

			return false;
		}
		//8.SignCounter 값
		if(!FIDODebug.equal(this.signCounter, assertionParam.getSignCounter())) {

			return false;
		}
		//9.TransactionContentHash 값
		if(!FIDODebug.equal(this.trContentHash, assertionParam.getTrContentHash())) {

			return false;
		}

		return true;
	}

	/*********************** Getter/Setter 메서드 ***********************/
	public byte[] getAAID() {
		return AAID;
	}
	/**
	 * Returns a primitive byte, so authenticationMode must be set before this is called, and equal
	 * calls it on the other object. A null field throws NullPointerException here.
	 */
	public byte getAuthenticationMode() {
		return authenticationMode;
	}
	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	public byte[] getAuthnrNonce() {
		return authnrNonce;
	}
	public byte[] getFinalChallenge() {
		return finalChallenge;
	}
	public byte[] getKeyId() {
		return keyId;
	}
	public byte[] getSignature() {
		return signature;
	}
	public Short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}
	public Integer getSignCounter() {
		return signCounter;
	}
	public byte[] getSignedData() {
		return signedData;
	}
	public byte[] getTrContentHash() {
		return trContentHash;
	}
	public void setAAID(byte[] AAID) {
		this.AAID = AAID;
	}
	public void setAuthenticationMode(Byte authenticationMode) {
		this.authenticationMode = authenticationMode;
	}
	public void setAuthenticatorVersion(Short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}
	public void setAuthnrNonce(byte[] authnrNonce) {
		this.authnrNonce = authnrNonce;
	}
	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	public void setSignatureAlgAndEncoding(Short signatureAlgAndEncoding) {
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
	}
	public void setSignCounter(Integer signCounter) {
		this.signCounter = signCounter;
	}
	/**
	 * encode never reads this field. It always rebuilds SignedData from the individual fields.
	 */
	void setSignedData(byte[] signedData) {
		this.signedData = signedData;
	}
	public void setTrContentHash(byte[] trContentHash) {
		this.trContentHash = trContentHash;
	}

	@Override
	public String toString() {
		return "AuthAssertion [AAID=" + Arrays.toString(AAID) + ", authenticatorVersion=" + authenticatorVersion
				+ ", authenticationMode=" + authenticationMode + ", signatureAlgAndEncoding="
				+ signatureAlgAndEncoding + ", authnrNonce=" + Arrays.toString(authnrNonce) + ", finalChallenge="
				+ Arrays.toString(finalChallenge) + ", trContentHash=" + Arrays.toString(trContentHash) + ", keyId="
				+ Arrays.toString(keyId) + ", signCounter=" + signCounter + ", signature=" + Arrays.toString(signature)
				+ ", signedData=" + Arrays.toString(signedData) + "]";
	}
	
	
}
