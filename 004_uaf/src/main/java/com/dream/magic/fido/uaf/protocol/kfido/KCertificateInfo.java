package com.dream.magic.fido.uaf.protocol.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * <pre>
 * 
 * 사용자 증명 관련 필드에 들어갈 인증서 정보를 담고 있는 객체.
 * 
 */
public class KCertificateInfo {
	/**
	 * Fields start empty, so a JSON object missing a field still parses and then fails
	 * validCheckData with its message.
	 */
	private String subjectDN = ""; /**< subject DN 정보 */
	private String issuer = ""; /**< issuer 정보 */
	/**
	 * Dates are kept as plain strings and are never parsed or compared here; only their presence
	 * is checked.
	 */
	private String validityNotBefore = "";/**< 유효시작 날짜 */
	private String validityNotAfter = "";/**< 유효끝나는 날짜 */
	private String policy = "";/**< 정책정보 */
	private String policyID = "";/**< 정책식별자 */

	public String getSubjectDN() {
		return subjectDN;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getValidityNotBefore() {
		return validityNotBefore;
	}

	public String getValidityNotAfter() {
		return validityNotAfter;
	}

	public String getPolicy() {
		return policy;
	}

	public String getPolicyID() {
		return policyID;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setValidityNotBefore(String validityNotBefore) {
		this.validityNotBefore = validityNotBefore;
	}

	public void setValidityNotAfter(String validityNotAfter) {
		this.validityNotAfter = validityNotAfter;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}
	
	/**
	 * <pre>
	 * 필수적으로 담아둬야 하는 데이터가 있는지 검사
	 * 
	 * <br>
	 * policyID 를 제외한 모든 인자가 설정되어있는지 확인
	 * 
	 * </pre>
	 * @throws Exception
	 */
	public void validCheckData() throws Exception {
		// policyID is the only optional field. An empty string counts as missing, while a
		// whitespace-only value passes.
		if (subjectDN.length() == 0 || issuer.length() == 0 || validityNotBefore.length() == 0
				|| validityNotAfter.length() == 0 || policy.length() == 0) {
			throw new Exception("인증서의 필수요소값들은 설정 해주어야 함.");
		}
	}
	
	/**
	 * <pre>
	 * Class 객체를 JSON 형태의 스트링으로 변환하는 함수
	 * </pre>
	 * @return KCertificateInfo 객체의 데이터를 JSON 형태로 변환시킨 스트링
	 * @throws Exception
	 */
	public String toJSON() throws Exception {

		// Validates before serializing, so toJSON throws rather than emitting an incomplete
		// object.
		validCheckData();

		Gson gson =  new GsonBuilder().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}

	/**
	 * <pre>
	 * JSON 형태의 스트링을 Class 객체로 변환하는 함수
	 * </pre>
	 * @param strJSON JSON 형태의 스트링데이터
	 * @return KCertificateInfo 객체
	 * @throws Exception
	 */
	public static KCertificateInfo fromJSON(String strJSON) throws Exception {
		KCertificateInfo kCertInfo = null;
		Gson gson =  new GsonBuilder().create();
		try {
			kCertInfo = gson.fromJson(strJSON, KCertificateInfo.class);
		} catch (JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		if (kCertInfo == null)
			throw new Exception("JSON 문자열에 오류가 있음");
		// Every object returned here has passed validCheckData.
		kCertInfo.validCheckData();
		return kCertInfo;
	}
	
	/**
	 * <pre>
	 * Class 객체를 JSON 형태의 스트링으로 변환하는 함수
	 * </pre>
	 * @return KCertificateInfo 객체의 데이터를 JSON 형태로 변환시킨 스트링
	 * @throws Exception
	 */
	public String toJSONPrettyFormat() throws Exception {
		validCheckData();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
    /**
     * <pre>
     *     멤버변수를 가진 String 객체 반환
     * </pre>
     * @return KCertificateInfo 객체의 정보.
     */
	@Override
	public String toString() {
		return "KCertificateInfo [SubjectDN=" + subjectDN + ", Issuer=" + issuer
				+ ", ValidityNotBefore=" + validityNotBefore + "ValidityNotAfter=" + validityNotAfter + ", Policy=" + policy + "PolicyID=" + policyID + "]";
	}

}
