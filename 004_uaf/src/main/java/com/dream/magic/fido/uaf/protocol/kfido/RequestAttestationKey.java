/*
 * Holds the five values of an attestation-key request and moves them to and from JSON with Gson.
 * Byte values are kept as Base64URL text, so the setters encode, the getters decode, and Gson
 * writes the stored text as it is. toJSON, toJSONPrettyFormat and fromJSON each run
 * validCheckData, so JSON is neither produced nor accepted unless all five fields are non-empty.
 */
package com.dream.magic.fido.uaf.protocol.kfido;

import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RequestAttestationKey 
{
	/**
	 * Every field starts as an empty string, which validCheckData treats as unset. The field names
	 * are also the JSON keys that Gson writes and reads.
	 */
	private String			AAID				= "";
	private String			SKI					= "";
	private String			nonce				= "";
	private String			pubKey				= "";
	private String			HMAC				= "";	
	
	
	
	public RequestAttestationKey ()
	{
	}
	
	public String 			getAAID()			{ return AAID; }
	public String 			getSKI()			{ return SKI; }
	/**
	 * Decodes the stored Base64URL text on every call, so the bytes come from the JSON form rather
	 * than from a kept array.
	 */
	public byte[]			getNonce()			{ return Base64URLHelper.decode(nonce); }
	public byte[]			getPubKey()			{ return Base64URLHelper.decode(pubKey); }
	public byte[]			getHMAC()			{ return Base64URLHelper.decode(HMAC); }
	
	
	public void 			setAAID(String aaid)			{ this.AAID = aaid; }
	/**
	 * The SKI is stored lowercased. An SKI read by fromJSON keeps its case, because Gson sets the
	 * field directly and never calls this setter.
	 */
	public void 			setSKI(String ski)				{ this.SKI = ski.toLowerCase(); }
	public void				setNonce(byte[] nonce)			{ this.nonce = Base64URLHelper.encodeToString(nonce); }
	public void				setPubKey(byte[] pubKey)		{ this.pubKey = Base64URLHelper.encodeToString(pubKey); }
	public void				setHMAC(byte[] HMAC)			{ this.HMAC = Base64URLHelper.encodeToString(HMAC); }
	
	
	public void				validCheckData () throws Exception 
	{
		// Only emptiness is checked; the content of each value is not examined.
		if ( this.AAID.length() == 0 || this.SKI.length() == 0 || this.nonce.length() == 0 || this.pubKey.length() == 0 || this.HMAC.length() == 0)
			throw new Exception ("Attestation 개인키를 요청 하는 필수요소값들은 설정 해주어야 함.");			
	}
	public String			toJSON () throws Exception   
	{ 
		validCheckData();
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);		
	}
	public static RequestAttestationKey	fromJSON(String strJSON) throws Exception
	{
		Gson gson = new GsonBuilder().create();
		RequestAttestationKey requestAttestationKey;
		try 
		{
			// Gson creates the object through the no-argument constructor and fills fields by
			// reflection. Keys missing from the JSON keep their empty default and are then
			// rejected by validCheckData. Malformed JSON is rethrown as a plain Exception without
			// its cause.
			requestAttestationKey =  gson.fromJson(strJSON, RequestAttestationKey.class);
		}
		catch (JsonSyntaxException e)
		{
			throw new Exception ("JSON 문자열에 오류가 있음" );    
		}			 
		// Gson returns null for empty input instead of throwing, so this check turns that case
		// into the same error.
		if (requestAttestationKey == null)
			throw new Exception ("JSON 문자열에 오류가 있음" );
		requestAttestationKey.validCheckData();
		return requestAttestationKey;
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
		builder.append("RequestAttestationKey [ AAID=");
		builder.append(AAID);
		builder.append(", SKI=");
		builder.append(SKI);
		builder.append(", nonce=");
		builder.append(nonce);
		builder.append("pubKey=");
		builder.append(pubKey);
		builder.append(", HMAC="); 
		builder.append(HMAC);
		builder.append(" ]");
		return builder.toString();
	} 
	
}
