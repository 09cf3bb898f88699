package com.dream.magic.fido.uaf.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConvertObject 
{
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
	 * @param buffer
	 * @return
	 */
	public static Object ByteArrayToObject(byte[] buffer)
	{
		Object result = null;
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer); 
			ObjectInputStream ois = new ObjectInputStream(bis); 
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
