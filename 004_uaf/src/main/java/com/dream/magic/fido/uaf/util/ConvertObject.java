package com.dream.magic.fido.uaf.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class ConvertObject 
{
	// The option and count tables the SDK, client and authenticator hand each other: a Hashtable of
	// Integer and Boolean values under String keys. No other class is read from the bytes.
	private static final List<String> READABLE_CLASSES = Arrays.asList("java.util.Hashtable",
			"java.lang.Number", "java.lang.Integer", "java.lang.Boolean");

	/**
	 * Object를 ByteArray로 저장한다.
	 * @param obj
	 * @return
	 */
	public static byte[] objectToByteArray(Object obj)
	{
		byte[] result = null;
		
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			ObjectOutputStream oos = new ObjectOutputStream(bos); 
			oos.writeObject(obj); 
			result = bos.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	
	/**
	 * ByteArray를 Object형태로 변환하여 return한다.
	 * Returns null when the bytes hold a class outside READABLE_CLASSES.
	 * @param buffer
	 * @return
	 */
	public static Object ByteArrayToObject(byte[] buffer)
	{
		Object result = null;
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer); 
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!READABLE_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not readable here");
					return super.resolveClass(desc);
				}
			};
			result = ois.readObject();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getStringResourceID(Context cx, String strString)
	{
		String strID = "";

		int nResourceID = 0;
		nResourceID = getResourceIdentifier(cx, "string/"+strString);

		strID = cx.getString(nResourceID);

		return strID;
	}
	
	private static int getResourceIdentifier(Context cx, String strString)
	{
		return  cx.getResources().getIdentifier(strString, null, cx.getPackageName());
	}	
	
}
