/*
 * Input arguments of an authenticate request, read from and written to JSON by Gson: the app ID,
 * the key IDs to choose from, the final challenge string and the transaction entries.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AuthenticateIn {

	public static AuthenticateIn fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateIn authenticateIn=null;

		try {
			// Parse errors become a plain Exception with a fixed message; null or empty input
			// returns null.
			authenticateIn = gson.fromJson(jsonString, AuthenticateIn.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return authenticateIn;
	}

	private String          appID;
	private String[]        keyIDs;
	private String		    finalChallenge;
	/**
	 * Any field left null is omitted by toJSON, since the default Gson builder does not serialize
	 * nulls.
	 */
	private Transaction[]   transaction;
	
	public String getAppID() {
		return appID;
	}
	public String getFinalChallenge() {
		return finalChallenge;
	}
	public String[] getKeyIDs() {
		return keyIDs;
	}
	public Transaction[] getTransaction() {
		return transaction;
	}
	
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public void setFinalChallenge(String finalChallenge) {
		this.finalChallenge = finalChallenge;
	}
	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}
	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
	}
	
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints "null" for an unset array instead of throwing, so this works on
		// partly filled objects.
		return "AuthenticateIn [appID=" + appID + ", keyIDs="
				+ Arrays.toString(keyIDs) + ", finalChallenge="
				+ finalChallenge + ", transaction="
				+ Arrays.toString(transaction) + "]";
	}
	
	
}
