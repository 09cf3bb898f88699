package com.dream.magic.fido.uaf.auth.assertion;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.common.Tags;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.util.TLVHelper;

import java.util.Hashtable;

/**************************************************************
 * Auth Assertion 메시지를 디코딩하는 모듈 
 **************************************************************/
public class AuthAssertionDecoder {
	private Hashtable<Short, Boolean> tagTable;
	
	/**
	 * This decodes a TLV buffer in which every element is a 2-byte tag, then a 2-byte length, then
	 * the value. It throws AuthException on a bad outer tag, an out-of-range length, a duplicate
	 * tag, a misplaced tag or a missing required tag.
	 */
	public AuthAssertion decode(byte[] data) throws AuthException {
		//처음 두바이트 태그가 Tag_UAFV1_Auth_Assertion(15874)인지 확인한다.
		checkTLVBounds(data, 0);
		short tag = TLVHelper.getTag(data, 0);
		if(tag != Registry.Tag_UAFV1_Auth_Assertion)
			throw new AuthException("첫번째 태그가 Tag_UAFV1_Auth_Assertion이 아님");
		AuthAssertion assertion = new AuthAssertion();
		
		// The table is an instance field rebuilt on every call, so duplicate and required-tag
		// tracking starts fresh each time. Two decode calls running at once on the same instance
		// would share it.
		initTagTable();
		//최상위 라벨의 길이.
		short topLabelLen = TLVHelper.getLength(data, 2);
		int decodeLen = 0;
		int totalDecodeLen = 0;
		int startIdx = 4;
		
		//최상위레벨이 부모 태그다.
		short pTag = Registry.Tag_UAFV1_Auth_Assertion;
		do{
			decodeLen = decode(assertion, data, startIdx, pTag);
			startIdx += decodeLen;	//몇 바이트를 읽엇다면 시작인덱스도 그만큼 옮겨준다.
			totalDecodeLen += decodeLen;	//몇 바이트를 디코딩했는지 카운트 해준다.
		}while(totalDecodeLen < topLabelLen);
		
		// The loop stops once the count reaches or passes the declared length. Children are
		// bounds-checked only against the whole buffer, not the parent, so a child that runs past
		// the parent shows up here as an overshoot.
		if(totalDecodeLen != topLabelLen)
			throw new AuthException("Tag_UAFV1_Auth_Assertion의 길이와 실제 디코딩한 크기가 서로 다름");
		
		//필수 태그가 존재하지 않으면 에러 발생
		try {
			verifyTagTable();
		} catch (AuthException e) {
			throw e;
		}
		
		//authenticationMode = 1 and trContentHash = null;
		//authenticationMode = 2 and trContentHash != null;		
		if(assertion.getAuthenticationMode() == 1 
				&& assertion.getTrContentHash() != null)
			throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
		
		if(assertion.getAuthenticationMode() == 2
				&& assertion.getTrContentHash() == null)
			throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
		
		return assertion;
	}
	
	/**
	 * Decodes one child element at startIdx under parent tag pTag and returns the number of bytes
	 * it used, including the 4 header bytes.
	 */
	private int decode(AuthAssertion assertion, byte[] data
								, int startIdx, short pTag) throws AuthException{
		int decodeLen = 0;
		// Each child's tag, length and value are checked against the buffer before any handler
		// reads them. This lets the handlers read value bytes without their own bounds checks.
		checkTLVBounds(data, startIdx);
		short tag = TLVHelper.getTag(data, startIdx);
		//r-tag 일 경우
		if(!Tags.isCompositeTag(tag)){
			switch(tag){
			case Registry.Tag_Signature:
				return decodeSignature(assertion, data, startIdx, pTag);
			case Registry.Tag_KeyId:
				return decodeKeyId(assertion, data, startIdx, pTag);
			case Registry.Tag_Final_Challenge:
				return decodeFinal_Challenge(assertion, data, startIdx, pTag);
			case Registry.Tag_AAID:
				return decodeAAID(assertion, data, startIdx, pTag);
			case Registry.Tag_Counters:
				return decodeCounters(assertion, data, startIdx, pTag);
			case Registry.Tag_Assertion_Info:
				return decodeAssertion_Info(assertion, data, startIdx, pTag);
			case Registry.Tag_Authenticator_Nonce:
				return decodeAuthnr_Nonce(assertion, data, startIdx, pTag);
			case Registry.Tag_Transaction_Content_Hash:
				return decodeTR_Content_Hash(assertion, data, startIdx, pTag);
			default:
				decodeLen = decodeUnknwonTag(tag, TLVHelper.getLength(data, startIdx+2));
			}
		}else{	//h-tag일 경우
			
			switch(tag){
			case Registry.Tag_UAFV1_Signed_Data:
				return decodeSigned_Data(assertion, data, startIdx, pTag);
			case Registry.Tag_Critical_Extension:
				throw new AuthException("unknown Critical Extension");
			case Registry.Tag_Non_Critical_Extension:	//Extension은 값을 건너뛴다.
				// Non-critical extensions are skipped whole, which is the 4 header bytes plus the
				// value length. Their content is not stored.
				return TLVHelper.getLength(data, startIdx + 2) + 4;
			default:
				decodeLen = decodeUnknwonTag(tag, TLVHelper.getLength(data, startIdx+2));
			}

		}
		return decodeLen;
	}
	
	private int decodeAAID(AuthAssertion assertion, byte[] data
										, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_AAID).booleanValue())
			throw new AuthException("TLV에 Tag_AAID 태그가 중복됨");
		
		//Tag_AAID 태그는 Tag_UAFV1_Signed_Data에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_AAID 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		if(valLen != 9)	//AAID 길이는 9바이트여야한다.
			throw new AuthException("Tag_AAID의 길이가 9가 아님");
		
		assertion.setAAID(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_AAID, true);
		
		decodeLen = valLen + 4;
		return decodeLen;
	}
	
	private int decodeAssertion_Info(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Assertion_Info).booleanValue())
			throw new AuthException("TLV에 Tag_Assertion_Info 태그가 중복됨");
		
		//Tag_Assertion_Info 태그는 Tag_UAFV1_Signed_Data에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_Assertion_Info 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valueLen = TLVHelper.getLength(data, startIdx + 2);
		if(valueLen != 5)
			throw new AuthException("Tag_Assertion_Info의 길이가 5가 아님");
		
		// The value is 5 bytes: a 2-byte version at +0, a 1-byte mode at +2 and a 2-byte
		// algorithm/encoding at +3.
		startIdx += 4;
		//AuthnrVersion을 세팅한다. 2바이트
		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(data, startIdx));
		
		//AuthenticationMode 세팅한다. 1바이트
		assertion.setAuthenticationMode(data[startIdx + 2]);
		
		
		//Sig Algand Encoding 세팅한다. 2바이트
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(data, startIdx + 3));
		tagTable.put(Registry.Tag_Assertion_Info, true);
		
		decodeLen = valueLen + 4;
		return decodeLen;
	}
	
	private int decodeAuthnr_Nonce(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Authenticator_Nonce).booleanValue())
			throw new AuthException("TLV에 Tag_Authenticator_Nonce 태그가 중복됨");
		
		//Tag_Authenticator_Nonce 태그는 Tag_UAFV1_Signed_Data에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_Authenticator_Nonce 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		assertion.setAuthnrNonce(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_Authenticator_Nonce, true);
		
		decodeLen = valLen + 4;
		return decodeLen;
	}
	
	private int decodeCounters(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Counters).booleanValue())
			throw new AuthException("TLV에 Tag_Counters 태그가 중복됨");
		
		//Tag_Counters 태그는 Tag_UAFV1_Signed_Data에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_Counters 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		if(valLen != 4)	//카운터 길이는 4바이트여야한다.
			throw new AuthException("Tag_Counters의 길이가 4가 아님");
		
		assertion.setSignCounter(TLVHelper.getIntValue(data, startIdx + 4));
		tagTable.put(Registry.Tag_Counters, true);
		
		decodeLen = valLen + 4;
		return decodeLen;
	}
	
	private int decodeFinal_Challenge(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Final_Challenge).booleanValue())
			throw new AuthException("TLV에 Tag_Final_Challenge 태그가 중복됨");
		
		//Tag_Final_Challenge 태그는 Tag_UAFV1_Signed_Data 에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_Final_Challenge 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		assertion.setFinalChallenge(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_Final_Challenge, true);
		
		decodeLen = valLen + 4;
		
		return decodeLen;
	}
	
	private int decodeKeyId(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_KeyId).booleanValue())
			throw new AuthException("TLV에 Tag_KeyId 태그가 중복됨");
		
		//Tag_KeyId 태그는 Tag_UAFV1_Signed_Data 에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_KeyId 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		assertion.setKeyId(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_KeyId, true);
		
		decodeLen = valLen + 4;
		
		return decodeLen;
	}
	
	private int decodeSignature(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Signature).booleanValue())
			throw new AuthException("TLV에 Tag_Signature 태그가 중복됨");
		
		//Tag_Signature 태그는 Tag_UAFV1_Auth_Assertion에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Auth_Assertion){
			throw new AuthException("Tag_Signature 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		assertion.setSignature(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_Signature, true);
		
		decodeLen = valLen + 4;
		
		return decodeLen;
	}
	
	private int decodeSigned_Data(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_UAFV1_Signed_Data).booleanValue())
			throw new AuthException("TLV에 Tag_UAFV1_Signed_Data 태그가 중복됨");
		
		//Tag_UAFV1_Signed_Data 태그는 Tag_UAFV1_Auth_Assertion에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Auth_Assertion){
			throw new AuthException("Tag_UAFV1_Signed_Data 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		}
		
		//현재 사인드 데이터의 최상위 레벨 길이
		short label_len = TLVHelper.getLength(data, startIdx + 2);
		int decodeLen = 0;
		int totalLen = 0;
		
		startIdx += 4;
		do{
			decodeLen = decode(assertion, data, startIdx, Registry.Tag_UAFV1_Signed_Data);
			startIdx += decodeLen;	//몇 바이트를 읽엇다면 시작인덱스도 그만큼 옮겨준다.
			totalLen += decodeLen;	//몇 바이트를 디코딩했는지 카운트 해준다.
		}while(totalLen < label_len);
		
		if(totalLen != label_len)
			throw new AuthException("Tag_UAFV1_Signed_Data의 길이와 실제 디코딩한 크기가 서로 다름");
		
		// The flag is set only after the children are decoded. A Signed Data nested inside another
		// Signed Data is still caught, because its parent tag is Tag_UAFV1_Signed_Data and fails the parent check
		// above.
		tagTable.put(Registry.Tag_UAFV1_Signed_Data, true);
		//태그와 길이를 포함한 Signed Data 전체를 저장한다.
		assertion.setSignedData(TLVHelper.getValue(data, startIdx-label_len-4,label_len + 4));
		
		decodeLen = label_len + 4;
		
		return decodeLen;
	}
	
	private int decodeTR_Content_Hash(AuthAssertion assertion, byte[] data
			, int startIdx, short pTag) throws AuthException{
		//이미 이 태그를 디코딩 한 적이 있으면 에러
		if(tagTable.get(Registry.Tag_Transaction_Content_Hash).booleanValue())
			throw new AuthException("TLV에 Tag_Transaction_Content_Hash 태그가 중복됨");
		
		//Tag_Transaction_Content_Hash 태그는 Tag_UAFV1_Signed_Data 에서만 나와야한다.
		if(pTag != Registry.Tag_UAFV1_Signed_Data){
			throw new AuthException("Tag_Transaction_Content_Hash 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}
		
		int decodeLen = 0;
		short valLen = TLVHelper.getLength(data, startIdx + 2);
		
		assertion.setTrContentHash(TLVHelper.getValue(data, startIdx + 4, valLen));
		tagTable.put(Registry.Tag_Transaction_Content_Hash, true);
		
		decodeLen = valLen + 4;
		return decodeLen;
	}
	
	//태그, 길이, 값이 버퍼 범위 안에 있는지 검사하는 함수
	private void checkTLVBounds(byte[] data, int startIdx) throws AuthException{
		// Lengths are read as a signed short, so a length field above 32767 comes back negative
		// and is rejected here. Because of this, every handler returns at least 4, and both decode
		// loops always move forward.
		if(data == null || startIdx < 0 || startIdx + 4 > data.length)
			throw new AuthException("TLV 버퍼의 길이가 부족함");
		short len = TLVHelper.getLength(data, startIdx + 2);
		if(len < 0 || startIdx + 4 + len > data.length)
			throw new AuthException("TLV 길이가 버퍼 범위를 벗어남");
	}
	
	private int decodeUnknwonTag(short tag, short len) throws AuthException{
		// Unknown tags marked critical abort decoding. Any other unknown tag is skipped, just like
		// an extension.
		if(Tags.isCriticalTag(tag))
			throw new AuthException("Unknown 태그 (" + tag + ")가 Critical임");
		
		int decLen = len + 4;
		return decLen;
	}
	
	private void initTagTable(){
		// Every tag later read with get().booleanValue() must be put here as false. A missing key
		// would return null and throw a NullPointerException instead of an AuthException.
		tagTable = new Hashtable<Short, Boolean>();
		tagTable.put(Registry.Tag_UAFV1_Signed_Data, false);
		tagTable.put(Registry.Tag_AAID, false);
		tagTable.put(Registry.Tag_Assertion_Info, false);
		tagTable.put(Registry.Tag_Authenticator_Nonce, false);
		tagTable.put(Registry.Tag_Final_Challenge, false);
		tagTable.put(Registry.Tag_KeyId, false);
		tagTable.put(Registry.Tag_Transaction_Content_Hash, false);
		tagTable.put(Registry.Tag_Counters, false);
		tagTable.put(Registry.Tag_Signature, false);
	}
	
	//필수 태그가 존재하는지 검사하는 함수
	private void verifyTagTable() throws AuthException{
		if(!tagTable.get(Registry.Tag_UAFV1_Signed_Data).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 SignedData가 없음");
		
		if(!tagTable.get(Registry.Tag_AAID).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 AAID가 없음");
		
		if(!tagTable.get(Registry.Tag_Assertion_Info).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 AssertionInfo가 없음");
		
		if(!tagTable.get(Registry.Tag_Authenticator_Nonce).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 AuthenticatorNonce가 없음");
		
		if(!tagTable.get(Registry.Tag_Final_Challenge).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 Final Challenge가 없음");
		
		if(!tagTable.get(Registry.Tag_KeyId).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 KeyId가 없음");
		
		if(!tagTable.get(Registry.Tag_Counters).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 Counters가 없음");
		
		if(!tagTable.get(Registry.Tag_Signature).booleanValue())
			throw new AuthException("디코딩된 TLV 버퍼에 Signature가 없음");
	}
}
