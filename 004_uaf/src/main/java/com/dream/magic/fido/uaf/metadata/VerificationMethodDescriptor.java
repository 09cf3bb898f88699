/*
 * Describes one user verification method as an int plus three optional accuracy descriptors, and
 * converts it to and from JSON through Gson's reflection on the field names.
 */
package com.dream.magic.fido.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class VerificationMethodDescriptor {
	/**
	 * Nested JSON objects under caDesc, baDesc and paDesc are built into their descriptor types; a
	 * missing key leaves that descriptor null and userVerification 0. Syntax errors surface as a
	 * plain Exception without the original cause.
	 */
	public static VerificationMethodDescriptor fromJSON(String json) throws Exception  {
        VerificationMethodDescriptor result;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            result = gson.fromJson(json, VerificationMethodDescriptor.class);
        }catch(JsonSyntaxException ex) {
        	throw new Exception("JSON 문자열에 오류가 있음");
        }
        return result;
    }
	private int userVerification;
	private CodeAccuracyDescriptor caDesc;
	private BiometricAccuracyDescriptor baDesc;
	private PatternAccuracyDescriptor paDesc;

	
	public VerificationMethodDescriptor() {
	}


	public BiometricAccuracyDescriptor getBaDesc() {
		return baDesc;
	}


	public CodeAccuracyDescriptor getCaDesc() {
		return caDesc;
	}


	public PatternAccuracyDescriptor getPaDesc() {
		return paDesc;
	}


	public int getUserVerification() {
		return userVerification;
	}


	public void setBaDesc(BiometricAccuracyDescriptor baDesc) {
		this.baDesc = baDesc;
	}


	public void setCaDesc(CodeAccuracyDescriptor caDesc) {
		this.caDesc = caDesc;
	}


	public void setPaDesc(PatternAccuracyDescriptor paDesc) {
		this.paDesc = paDesc;
	}


	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}


	/**
	 * Writes nested descriptors as nested objects and, by Gson default, drops those that are null.
	 */
	public String toJSON() {
        String json;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        json = gson.toJson(this);
        return  json;
    }


	/**
	 * Relies on each nested descriptor's own toString; null ones print as null.
	 */
	@Override
	public String toString() {
		return "VerificationMethodDescriptor [userVerification=" + userVerification + ", caDesc=" + caDesc + ", baDesc="
				+ baDesc + ", paDesc=" + paDesc + "]";
	}
	
	
}
