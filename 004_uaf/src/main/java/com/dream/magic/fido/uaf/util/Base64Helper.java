/*
 * Wraps the same-package Base64 class, decoding with flag 0 and encoding with flag 2.
 */
package com.dream.magic.fido.uaf.util;

public class Base64Helper 
{
	public static byte[] decode(byte[] data)
	{
		return Base64.decode(data, 0);
	}
	
	public static byte[] decode(String data)
	{
		return Base64.decode(data, 0);
	}
	
	public static byte[] encode(byte[] data)
	{
		return Base64.encode(data, 2);
	}	
	public static String encodeToString(byte[] data)
	{
		return Base64.encodeToString(data, 2);
	}
}
