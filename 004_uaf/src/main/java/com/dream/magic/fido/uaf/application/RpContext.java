/*
 * Holds relying-party context strings for JSON transport and stores transactionText in Base64URL
 * form behind its getter and setters, in the same way as FidoContext. fromJSON builds a new object
 * by Gson reflection, so the JSON text must hold the encoded form. toJSON writes every non-null
 * field.
 */
package com.dream.magic.fido.uaf.application;

import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class RpContext {
	
	private String deviceId;
	private String userId;
	private String registrationData;
	private String transactionText;
	private String authType;
	
	/**
	 * companyCode, serviceCode and version, like authType, have setters but no getters here, so
	 * they are read only through toJSON output.
	 */
	private String companyCode;
	private String serviceCode;
	private String version;
	
	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * The user-name accessors read and write the userId field, so the JSON key is userId, not
	 * userName.
	 */
	public String getUserName() {
		return userId;
	}
	public void setUserName(String userId) {
		this.userId = userId;
	}
	public String getRegistrationData() {
		return registrationData;
	}
	public void setRegistrationData(String registrationData) {
		this.registrationData = registrationData;
	}
	/**
	 * Decodes the Base64URL text and rebuilds a UTF-8 string; bytes given to
	 * setTransactionText(byte[]) that are not valid UTF-8 come back as replacement characters.
	 */
	public String getTransactionText() {
		if ( this.transactionText == null ) 
			return null;
		
		String orgStr = null;
		byte[] bytes = Base64URLHelper.decode(this.transactionText);
		try {
			orgStr = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return orgStr;
	}
	public void setTransactionText(String transactionText) {
		if ( transactionText != null ) {
			try {
				this.transactionText = Base64URLHelper.encodeToString(transactionText.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	public void setTransactionText(byte[] transactionText) {
		if ( transactionText != null ) {
			this.transactionText = Base64URLHelper.encodeToString(transactionText);
		}
	}
	
	/**
	 * 이 메소드는 RpContext 의 JSON 문자열로부터 RpContext 객체를 생성한다.
	 * @param jsonStr RpContext 의 JSON 문자열 
	 * @return RpContext 객체
	 * @throws Exception JSON 문자열에 오류가 있다면 발생 
	 */
	public static RpContext fromJSON(String jsonStr) throws Exception {
		try {
			// Only JsonSyntaxException is rewrapped into a plain Exception with a fixed message;
			// other runtime exceptions from Gson pass through unchanged.
			return GJson.gson.fromJson(jsonStr, RpContext.class);
		} catch ( JsonSyntaxException ex ) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	/**
	 * Checks only deviceId, userId, registrationData and transactionText, so an object with only
	 * authType or the codes set still counts as empty.
	 */
	public boolean isEmpty() {
		if ( this.deviceId == null && this.userId == null && this.registrationData == null 
				&& this.transactionText == null )
			return true;
		else
			return false;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
}
