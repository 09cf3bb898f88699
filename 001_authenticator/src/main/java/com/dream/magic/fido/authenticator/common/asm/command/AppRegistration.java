/*
 * Pairs an application ID with its key IDs as a JSON message. fromJSON and toJSON convert through
 * Gson, and the two constructors allow either empty creation by Gson or direct building.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AppRegistration {

	public static AppRegistration fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AppRegistration appRegistration=null;

		try {
			// Syntax errors become a plain Exception with a fixed message; null or empty input
			// returns null.
			appRegistration = gson.fromJson(jsonString, AppRegistration.class);
		}catch(JsonSyntaxException jse) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		return appRegistration;
	}
	
	private String   appID;
	private String[] keyIDs;
	
	/**
	 * Gson uses this constructor when reading JSON, so fields missing from the input stay null.
	 */
	public AppRegistration() {}
	
	public AppRegistration(String appID, String[] keyIDs) {
		this.appID  = appID;
		// The array reference is stored as given, so later changes the caller makes to it show up
		// here.
		this.keyIDs = keyIDs;
	}
	
	public String getAppID() {
		return appID;
	}
	public String[] getKeyIDs() {
		return keyIDs;
	}
	
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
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
		return "AppRegistration [appID=" + appID + ", keyIDs="
				+ Arrays.toString(keyIDs) + "]";
	}
	
	
	
}
