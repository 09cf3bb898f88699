/*
 * Holds context strings and converts the whole object to and from JSON, keeping transactionText in
 * Base64URL form. The getter and the setters for transactionText encode and decode it. toJSON and
 * fromJSON move the stored string unchanged, so JSON input must already carry transactionText
 * encoded.
 */
package com.dream.magic.fido.uaf.application;

import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class FidoContext {

	private String channelBinding;
	private String transactionText;
	private String policyID;
	private String userID;
	private String deviceID;
	/**
	 * Because it is a primitive, toJSON always writes it, as false by default.
	 */
	private boolean jsonTypeObject;
	
	public boolean isJsonTypeObject() {
		return jsonTypeObject;
	}

	public void setJsonTypeObject(boolean jsonTypeObject) {
		this.jsonTypeObject = jsonTypeObject;
	}

	public static FidoContext fromJSON(String json) throws Exception {
		try {
			return GJson.gson.fromJson(json, FidoContext.class);
		} catch ( JsonSyntaxException ex ) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	public String getChannelBinding() {
		return channelBinding;
	}
	public void setChannelBinding(String channelBinding) {
		this.channelBinding = channelBinding;
	}
	/**
	 * Decodes the stored value and reads the bytes as UTF-8, so after setTransactionText("hi")
	 * this returns "hi" again.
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
	/**
	 * A null argument is ignored, so neither overload can clear an existing transactionText.
	 */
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
	public String getPolicyID() {
		return policyID;
	}
	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	/**
	 * Only the five string fields count, and an empty string counts as a value, so a context whose
	 * userID is "" is not empty; jsonTypeObject is not checked.
	 */
	public boolean isEmpty() {
		if( this.userID == null && this.deviceID == null &&
				this.policyID == null && this.transactionText == null && this.channelBinding == null )
			return true;
		else
			return false;
	}
}
