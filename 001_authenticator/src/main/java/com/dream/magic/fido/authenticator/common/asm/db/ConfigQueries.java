package com.dream.magic.fido.authenticator.common.asm.db;

import android.database.Cursor;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.ByteHelper;

/**
 * configtbl 컬럼 값을 읽고 질의문을 생성하는 Helper Class
 */
public final class ConfigQueries {

	/**
	 * The cursor must sit on a row. getColumnIndex returns -1 when the named column is absent.
	 */
	public static byte[] getAsmToken(Cursor cursor)
	{
		return cursor.getBlob(cursor.getColumnIndex("asmtoken"));
	}
	
	public static short getAuthIndex(Cursor cursor)
	{
		return cursor.getShort(cursor.getColumnIndex("authindex"));
	}
	
	/** 32바이트 난수 asmtoken을 넣는 INSERT 문을 만든다. 난수 생성 실패 시 null */
	public static String newAsmTokenInsertSql()
	{
		// The 32 random bytes become 64 hex characters inside an x'...' blob literal, so the
		// stored asmtoken is 32 bytes.
		byte[] random = new byte[32];
		try {
			CryptoHelper.generateRandom(random);
		} catch (AuthException e) {
			return null;
		}
		String random2HexString = ByteHelper.byteArrayToHexString(random);
		return "INSERT INTO configtbl (asmtoken) VALUES (x'" + random2HexString + "');";
	}
	
	public static byte[] getUvToken(Cursor cursor)
	{
		return cursor.getBlob(cursor.getColumnIndex("uvtoken"));
	}
}
