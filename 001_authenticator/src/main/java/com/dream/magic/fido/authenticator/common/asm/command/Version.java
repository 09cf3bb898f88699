/*
 * Carries a major and minor version pair as shorts and converts it to and from JSON with Gson,
 * with the same wrapping of syntax errors as the transaction class.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class Version {
	
	private short major;
	private short minor;
	
	public Version() {
		
	}
	
	public Version(short major, short minor)
	{
		this.major = major;
		this.minor = minor;
	}

	public short getMajor() {
		return major;
	}

	public short getMinor() {
		return minor;
	}
	
	public void setMajor(short major) {
		this.major = major;
	}

	public void setMinor(short minor) {
		this.minor = minor;
	}

	/**
	 * Keys missing from the JSON leave their field at 0, because Gson builds the object through
	 * the empty constructor.
	 */
	public static Version fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		
		Version version;
		try
		{
			version = gson.fromJson(jsonString, Version.class);
			return version;
		}
		catch (JsonSyntaxException e)
		{
			throw new Exception ("JSON 문자열에 오류가 있음");
		}
	}
	

	/**
	 * For major 1 and minor 0 this yields {"major":1,"minor":0}.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}

	@Override
	public String toString() {
		return "Version [major=" + major + ", minor=" + minor + "]";
	}
}
