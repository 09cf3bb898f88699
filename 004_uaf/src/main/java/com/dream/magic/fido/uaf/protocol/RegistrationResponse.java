package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.ObjectCheck;

import java.util.ArrayList;

/**
 * <pre>
 * 	등록 응답을 나타내는 Object<br>
 * </pre>
 *
 */
public class RegistrationResponse 	implements	UAFObject	{

	private OperationHeader					header;
	private String 							fcParams;
	private ArrayList<AuthenticatorRegistrationAssertion>	assertions;
	
	/**
	 * <pre>
	 * 	RegistrationResponse 객체를 생성한다. <br>
	 * </pre>
	 */
	public	RegistrationResponse()	{
		
	}
	
	/**
	 * <pre>
	 * 	프로토콜 버전을 설정해서 instance을 생성한다. <br>
	 * </pre>
	 * 
	 * @param major
	 *            메이저 버전
	 * @param minor
	 *            마이너 버전
	 */
	public RegistrationResponse(int major, int minor) {
		// Only this constructor creates the header and the assertion list. After the no-arg
		// constructor both stay null until fromJSON or setHeader runs, and setAssertion,
		// addAssertion and setAppID need them.
		header = new OperationHeader();
		header.setVersion(major, minor);
		// The operation name is fixed to "Reg", so a response built here always reports a
		// registration.
		header.setOp("Reg");
		assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}

	/**
	 * <pre>
	 * 	해당 객체를 JSON 형식으로 변환한다. <br>
	 * </pre>
	 * 
	 * @return JSON형식으로 변환된 문자열
	 */
	public String toJSON() {
		// The message is a JSON array holding this response as its single element; fromJSON
		// expects the same array shape.
		String msg = GJson.gson.toJson(new RegistrationResponse[] { this });
		return msg;
	}

	/**
	 * <pre>
	 * 	JSON 문자열로 RegistrationResponse 객체를 생성한다. <br>
	 * </pre>
	 * 
	 * @param strJSON
	 *            json형식의 문자열
	 * @throws InvalidException
	 */
	public void fromJSON(final String strJSON) throws InvalidException {
		RegistrationResponse[] responses;
		RegistrationResponse response;

		responses = GJson.gson.fromJson(strJSON, RegistrationResponse[].class);
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(responses == null || responses.length == 0 ? null : responses[0]);
		oc.nullCheck();
		// Only the first element is read; any further responses in the array are ignored.
		response = responses[0];

		this.header = response.getHeader();
		this.fcParams = response.getFCParams();
		this.assertions = response.getAssertionList();
	}

	/**
	 * <pre>
	 * 	등록응답에 대한 Assertion 을 얻는다.<br>
	 * </pre>
	 * 
	 * @return AuthenticatorRegistrationAssertion 배열
	 */
	public AuthenticatorRegistrationAssertion[] getAssertions() {
		return this.assertions.toArray(new AuthenticatorRegistrationAssertion[this.assertions.size()]);
	}

	/**
	 * <pre>
	 * 	등록응답에 대한 Assertion list 을 얻는다.<br>
	 * </pre>
	 * 
	 * @return AuthenticatorRegistrationAssertion 리스트
	 */
	public ArrayList<AuthenticatorRegistrationAssertion> getAssertionList() {
		return assertions;
	}

	/**
	 * <pre>
	 * 	등록응답에 Assertion 을 설정한다.<br>
	 * </pre>
	 * 
	 * @param assert_
	 *            설정할 AuthenticatorRegistrationAssertion 배열
	 */
	public void setAssertion(final AuthenticatorRegistrationAssertion[] assert_)	{
		// Appends to the current list instead of replacing it, so two calls keep both batches.
		for(int i=0; i<assert_.length; ++i) {
			assertions.add(assert_[i]);
		}
	}

	/**
	 * <pre>
	 * 	등록응답의 Assertin 목록에 Assertion 추가한다.<br>
	 * </pre>
	 * 
	 * @param assertion
	 *            추가할 AuthenticatorRegistrationAssertion
	 */
	public void addAssertion(AuthenticatorRegistrationAssertion assertion)	{
		assertions.add(assertion);
	}

	/**
	 * <pre>
	 * 	등록응답의 헤더 정보를 반환한다. <br>
	 * </pre>
	 * 
	 * @return header
	 */
	public OperationHeader getHeader() {
		return header;
	}

	/**
	 * <pre>
	 * 	등록응답의 헤더 정보를 설정한다. <br>
	 * </pre>
	 * 
	 * @param hdr
	 *            OperationHeader
	 */
	public void setHeader(final OperationHeader hdr) {
		header = hdr;
	}

	/**
	 * <pre>
	 * 	fcParam Hash 값을 반환한다.(SHA-256) <br>
	 * </pre>
	 * 
	 * @return FcParams Hash값. Hash 코드 생성시 오류가 발생하면 <code>null</code>
	 */
	public byte[] getFCPHash() {
		byte[] hash = null;

		try {
			// Hashes the string's bytes in the platform default charset. Only AuthException is
			// caught, so the caller must handle a null result.
			hash = CryptoHelper.hashWithSHA256(fcParams.getBytes());
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * <pre>
	 * 	fcParam을 설정한다. <br>
	 * </pre>
	 * 
	 * @param fcp
	 *            페이셋 파라메터 문자열
	 */
	public void setFCParams(final String fcp) {
		fcParams = fcp;
	}

	/**
	 * <pre>
	 * 	fcParams 값을 반환한다. <br>
	 * </pre>
	 * 
	 * @return FcParamsObject
	 */
	public String getFCParams() {
		return fcParams;
	}

	/**
	 * <pre>
	 * 	등록응답의 필드들에 대한 검증을 한다. <br>
	 * </pre>
	 * 
	 * @throws InvalidException
	 * 
	 */
	public void validate() throws InvalidException {
		ObjectCheck oCheck;

		oCheck = new ObjectCheck(this.getClass().getName());

		oCheck.setObject(this.header);
		// The header is checked for null before its own validate call runs on it.
		oCheck.nullCheck();

		this.header.validate();

		oCheck.setObject(this.fcParams);
		oCheck.nullCheck();
				
		oCheck.emptyCheck();

		// -9 marks a missing list and -8 an empty one; a response needs at least one assertion.
		if (this.assertions == null)
			throw new InvalidException(-9, this.getClass().getName());
		if (this.assertions.size() == 0)
			throw new InvalidException(-8, this.getClass().getName());

		for (int i = 0; i < this.assertions.size(); i++) {
			// Stops at the first assertion that fails and throws its exception.
			this.assertions.get(i).validate();
		}
	}

	/**
	 * <pre>
	 * 	등록응답의 헤더의 App ID를 설정한다. <br>
	 * </pre>
	 * 
	 * @param appID
	 *            앱 아이디
	 */
	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
}
