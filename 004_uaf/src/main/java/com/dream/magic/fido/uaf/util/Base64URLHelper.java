package com.dream.magic.fido.uaf.util;

public class Base64URLHelper 
{
	public static byte[] decode(byte[] data)
	{
		return Base64.decode(data, 8);
	}
	
	public static byte[] decode(String data)
	{
		return Base64.decode(data, 8);
	}
	
	public static byte[] encode(byte[] data)
	{
		return Base64.encode(data, 11);
	}	
	public static String encodeToString(byte[] data)
	{
		return Base64.encodeToString(data, 11);
	}
	
	
	/**
	 * 주어진 data 가 Base64URL String 으로 이루어졌는지 확인한다.<br>
	 * 주어진 data 가 Base64URL String 이면 true, 아니면 false 를 return 한다.
	 * 
	 * @param data
	 * @return
	 */
	public static boolean isBase64URLCharacters(String data)
	{
		String strBase64URLCharSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		
		if (data == null)
			return false;
		
		for (int i=0; i<data.length(); i++)
		{
			char c = data.charAt(i);
			
			if (strBase64URLCharSet.indexOf(c) == -1)
				return false;
		}
		
		return true;
	}
}
