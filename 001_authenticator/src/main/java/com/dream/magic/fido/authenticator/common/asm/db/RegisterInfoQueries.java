/*
 * Reads single registration columns (aaid, appid, keyhandle, keyid, signcert) as Strings from a
 * database Cursor.
 */
package com.dream.magic.fido.authenticator.common.asm.db;

import android.database.Cursor;

/**
 * Cursor에서 RegisterInfo 컬럼 값을 읽는 Helper Class
 */
public final class RegisterInfoQueries {

	/**
	 * Each getter reads the cursor's current row, so the caller must move the cursor onto a row
	 * first. The column is looked up by name on every call.
	 */
	public static String getAaid(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("aaid"));
	}

	public static String getAppId(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("appid"));
	}

	public static String getKeyHandle(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("keyhandle"));
	}

	public static String getKeyId(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("keyid"));
	}

	public static String getSignCert(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("signcert"));
	}

}
