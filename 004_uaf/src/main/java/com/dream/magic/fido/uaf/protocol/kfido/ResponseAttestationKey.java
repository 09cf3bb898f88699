/*
 * Carries the two encrypted key values returned for an attestation-key request, moving them to and
 * from JSON with Gson. Both are stored as Base64URL text: the setters encode raw bytes and the
 * getters decode them on each call. toJSON and toJSONPrettyFormat validate before serializing, and
 * fromJSON validates after parsing, so both fields must be non-empty either way.
 */
package com.dream.magic.fido.uaf.protocol.kfido;

import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class ResponseAttestationKey 
{
	/**
	 * Empty strings mark a value as unset for validCheckData; the names are the JSON keys.
	 */
	private String			encAttestationKey			= "";
	private String			encSymmetryKey				= "";
	
	public ResponseAttestationKey ()
	{
	}
	
	
	public byte[]			getEncAttestationKey()		{ return Base64URLHelper.decode(encAttestationKey); }
	public byte[]			getEncSymmetryKey()			{ return Base64URLHelper.decode(encSymmetryKey); }
	
	public void				setEncAttestationKey(byte[] encAttestationKey)	{ this.encAttestationKey = Base64URLHelper.encodeToString(encAttestationKey); }
	public void				setEncSymmetryKey(byte[] encSymmetryKey)		{ this.encSymmetryKey = Base64URLHelper.encodeToString(encSymmetryKey); }
	
	
	
	public void				validCheckData () throws Exception 
	{
		if ( this.encAttestationKey.length() == 0 || this.encSymmetryKey.length() == 0)
			throw new Exception ("Attestation 개인키를 응답 하는 필수요소값들은 설정 해주어야 함.");			
	}
	public String			toJSON () throws Exception   
	{ 
		validCheckData();
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);		
	}
	public static ResponseAttestationKey	fromJSON(String strJSON) throws Exception
	{
		Gson gson = new GsonBuilder().create();
		ResponseAttestationKey responseAttestationKey;
		try 
		{
			// Keys absent from the JSON keep their empty defaults, because Gson uses the
			// no-argument constructor, so validCheckData rejects them below.
			responseAttestationKey =  gson.fromJson(strJSON, ResponseAttestationKey.class);
		}
		catch (JsonSyntaxException e)
		{
			throw new Exception ("JSON 문자열에 오류가 있음" );    
		}			 
		// Empty input makes Gson return null rather than throw; this reports it like malformed
		// JSON.
		if (responseAttestationKey == null)
			throw new Exception ("JSON 문자열에 오류가 있음" );
		responseAttestationKey.validCheckData();
		return responseAttestationKey;
	}
	
	/**
	 * 들여쓰기된 JSON 문자열로 변환한다.
	 * @return
	 * @throws Exception
	 */
	public String 			toJSONPrettyFormat () throws Exception
	{
		validCheckData();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
			
	}
	
	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ResponseAttestationKey [ encAttestationKey=");
		builder.append(encAttestationKey);
		builder.append(", encSymmetryKey=");
		builder.append(encSymmetryKey);
		builder.append(" ]");
		return builder.toString();
	}	
}
