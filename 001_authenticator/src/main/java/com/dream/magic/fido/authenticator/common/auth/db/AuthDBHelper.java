package com.dream.magic.fido.authenticator.common.auth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.dream.magic.fido.uaf.metadata.MetadataStatement;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.dream.magic.fido.uaf.metadata.RgbPaletteEntry;
import com.dream.magic.fido.uaf.util.ByteHelper;

import java.util.ArrayList;

/**
 * Singleton SQLiteOpenHelper that keeps one writable connection in m_db for all queries and
 * updates. The transaction methods act on that same connection.
 */
public class AuthDBHelper extends SQLiteOpenHelper {
	private static final String TAG = AuthDBHelper.class.getSimpleName();
	private static final String DB_NAME = "auth_sw.db";
	/**
	 * 인증장치 정보 데이터베이스 DB 버전 현재 버전은 1, 필드 추가/변경시 버전 변경
	 */
	private static final int DB_VERSION = 1;
	// 싱글톤 인스턴스
	private static AuthDBHelper dbHelper = null;
	private SQLiteDatabase m_db = null;

	/**
	 * @return DB 파일 명
	 */
	public static String getDBName() {
		return DB_NAME;
	}

	/**
	 * @param context
	 * @return 싱글톤 AuthDBHelper 객체
	 */
	public synchronized static AuthDBHelper getInstance(Context context) {
		// synchronized keeps the instance single; only the Context from the first call is ever
		// used.
		if (dbHelper == null) {
			dbHelper = new AuthDBHelper(context);
		}
		return dbHelper;
	}

	private AuthDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		// Opening the writable database here runs onCreate on first use, so the tables and the
		// config row exist before any query.
		m_db = getWritableDatabase();

		/** SQLite 버전과 상관없이, onDeleteCascade 기능을 적용하기 위함 */
		m_db.execSQL("PRAGMA foreign_keys=ON;");
	}

	/**
	 * 트랜잭션 시작
	 */
	public void beginTransaction() {
		// On Android, endTransaction commits only if setTransactionSuccessful was called after
		// this begin. Otherwise the work is rolled back.
		m_db.beginTransaction();
	}

	/** DB Close */
	public void close() {
		// The cached instance is cleared too, so the next getInstance call opens a new connection.
		synchronized (AuthDBHelper.class) {
			m_db.close();
			if (dbHelper == this) {
				dbHelper = null;
			}
		}
	}

	/** MetadataStatement정보와 기타 필드를 파라미터로 하여 Authenticator 객체에 값을 설정함 */
	private Authenticator createAuthenticator(MetadataStatement metadataStatement, byte[] attestPrivKey,
			byte[] wrapKey, short regCounter, byte maxKeyHandles, short userVerification) {
		Authenticator authenticator = new Authenticator();

		authenticator.setAAID(metadataStatement.getAaid().getBytes());
		authenticator.setAttestPrivKey(attestPrivKey);
		authenticator.setWrapKey(wrapKey);
		// A newly created authenticator always starts its registration counter at 0, whatever the
		// arguments.
		authenticator.setRegCounter(0);
		authenticator.setAuthenticatorType(regCounter);
		authenticator.setMaxKeyHandles(maxKeyHandles);
		authenticator.setUserVerification(userVerification);

		authenticator.setKeyProtection(metadataStatement.getKeyProtection());
		authenticator.setMatcherProtection(metadataStatement.getMatcherProtection());
		authenticator.setAuthenticatorVersion(metadataStatement.getAuthenticatorVersion());
		authenticator.setTCDisplay(metadataStatement.getTcDisplay());
		authenticator.setAuthenticationAlg(metadataStatement.getAuthenticationAlgorithm());
		authenticator.setPublicKeyAlgandEncoding(metadataStatement.getPublicKeyAlgAndEncoding());
		authenticator.setContentType(metadataStatement.getTcDisplayContentType().getBytes());

		short[] attestationTypes;
		if ((attestationTypes = metadataStatement.getAttestationTypes()) == null) {
			FAuthLog.error(TAG, "createAuthenticator : AttestationType이 null임");
			return null;
		}

		// attestationtype은 복수개 가능
		for (int i = 0; i < attestationTypes.length; i++) {
			if (attestationTypes[i] == Registry.Tag_Attestation_Basic_Full)
				authenticator.setAttestationFull(true);
			else if (attestationTypes[i] == Registry.Tag_Attestation_Basic_Surrogate) {
				authenticator.setAttestationSurrogate(true);
			}
			else {
				FAuthLog.error(TAG, "createAuthenticator : AttestationType이 정의되지 않은 값임 : " + attestationTypes[i]);
				return null;
			}
		}

		return authenticator;
	}

	/**
	 * 인증장치 정보 삭제
	 * 
	 * @param aaid
	 *            : 삭제할 인증장치 AAID
	 * @return - true 삭제 성공 - false 삭제 실패
	 */
	public boolean deleteAuthenticator(byte[] aaid) {
		boolean isDelete = false;
		try {
			String table = "authenticatortbl";

			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			// The AAID is embedded as an SQLite blob literal, so the hex helper must yield an even
			// count of hex digits. For example, if bytes 0x0A 0x1B render as "0A1B", the clause
			// becomes aaid = x'0A1B'.
			String whereclause = "aaid = x'" + aaidStr + "'";
			// Deleting the authenticator row cascades to its certtble, pngtbl, pallettetbl and
			// keyinfotbl rows. The delete count is not checked, so an AAID with no row still
			// returns true.
			m_db.delete(table, whereclause, null);

			isDelete = true;
		} catch (Exception e) {
			isDelete = false;
			e.printStackTrace();
		}
		return isDelete;
	}

	/**
	 * 인증장치에 등록되어 있는 KeyInfo 삭제
	 * 
	 * @param aaid
	 * @param keyId
	 * @return 삭제 성공시 true, 실패시 false
	 */
	public boolean deleteKeyInfo(byte[] aaid, byte[] keyId) {
		if (aaid == null) {
			FAuthLog.error(TAG, "deleteKeyInfo : aaid가 null임");
			return false;
		}

		if (keyId == null) {
			FAuthLog.error(TAG, "deleteKeyInfo : keyId가 null임");
			return false;
		}

		boolean isDelete = false;
		try {
			FAuthLog.error(TAG, "4/19 keyID Process 1");
			String table = "keyinfotbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String keyIdStr = ByteHelper.byteArrayToHexString(keyId);
			String whereclause = "aaid = x'" + aaidStr + "' and keyid = x'" + keyIdStr + "'";
			FAuthLog.error(TAG, "4/19 keyID Process 2");
			// The delete count is not checked, so a missing key still returns true.
			m_db.delete(table, whereclause, null);
			FAuthLog.error(TAG, "4/19 keyID Process 3");
			isDelete = true;
		} catch (Exception e) {
			FAuthLog.error(TAG, "4/19 keyID Process exception");
			isDelete = false;
			e.printStackTrace();
		}
		return isDelete;
	}

	public void endTransaction() {
		m_db.endTransaction();
	}

	public boolean isTransaction() {
		if (m_db == null) {
			return true;
		} else {
			return m_db.inTransaction();
		}
	}

	/**
	 * 등록된 인증장치 정보 모두 조회
	 * 
	 * @return
	 */
	public Authenticator[] getAllAuthenticators() {
		Authenticator[] authenticators = null;
		Cursor cursor = null;
		try {
			String orderby = "aaid";

			// No rows returns null rather than an empty array, so callers must treat null as
			// "none".
			if ((cursor = m_db.query("authenticatortbl", null, null, null, null, null, orderby)).getCount() <= 0) {
				FAuthLog.error(TAG, "getAllAuthenticators : 인증장치가 조회되지 않음");
				return null;
			}

			ArrayList<Authenticator> authenticatorlist = new ArrayList<Authenticator>();
			cursor.moveToFirst();
			do {
				Authenticator authenticator = getAuthenticator(cursor);
				authenticatorlist.add(authenticator);

			} while (cursor.moveToNext());

			authenticators = new Authenticator[cursor.getCount()];
			authenticatorlist.toArray(authenticators);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return authenticators;
	}

	/**
	 * 인증장치에 등록되어 있는 AttestationCerts 정보 조회(Full 인증장치시)
	 * 
	 * @param aaid
	 *            : 조회할 인증장치의 AAID
	 * @return byte[][] - 인증장치 인증서 정보 1차원 배열 형태 - 2차원 배열인것에 주의.
	 */
	public byte[][] getAttestationCerts(byte[] aaid) {

		if (aaid == null) {
			FAuthLog.error(TAG, "getAttestationCerts : aaid가 null임");
			return null;
		}
		Cursor cursor = null;
		try {
			String table = "certtble";

			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String whereclause = "aaid = x'" + aaidStr + "'";
			String orderby = "seq";

			if ((cursor = m_db.query(table, null, whereclause, null, null, null, orderby)).getCount() <= 0) {
				FAuthLog.error(TAG, "getAttestationCerts : " + ByteHelper.byteArrayToHexString(aaid) + " 인증장치가 없음");
				return null;
			}

			// Rows come back ordered by seq, which matches the array order used at insert.
			byte[][] attestationCerts = new byte[cursor.getCount()][];
			cursor.moveToFirst();
			int i = 0;
			do {
				attestationCerts[i] = cursor.getBlob(cursor.getColumnIndex("cert"));
				i++;
			} while (cursor.moveToNext());
			return attestationCerts;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * DB에 저장되어있는 AuthConfig 정보 조회
	 * 
	 * @return
	 */
	public AuthConfig getAuthConfig() {
		FAuthLog.debug(TAG, "[AuthDBHelper] getAuthConfig start (인증장치 Config 정보 조회) ");
		
		AuthConfig authConfig = null;
		Cursor cursor = null;
		try {
			String table = "configtble";
			// configtble is expected to hold exactly the one row that onCreate inserts. Zero rows,
			// or two or more, return null.
			if ((cursor = m_db.query(table, null, null, null, null, null, null)).getCount() == 1) {
				authConfig = new AuthConfig();
				cursor.moveToFirst();

				authConfig.setUserVerify(cursor.getInt(cursor.getColumnIndex("userverify")));
				authConfig.setTokenLifeTime(cursor.getInt(cursor.getColumnIndex("tokenlifetime")));
				authConfig.setPassCode(cursor.getBlob(cursor.getColumnIndex("passcode")));
				authConfig.setTokenCreationTime(cursor.getLong(cursor.getColumnIndex("tokencreationtime")));
				cursor.getBlob(cursor.getColumnIndex("tokenvalue"));
				authConfig.setTokenValue(cursor.getBlob(cursor.getColumnIndex("tokenvalue")));
			} else {
				FAuthLog.debug(TAG, "[AuthDBHelper] getAuthConfig error is cursor size :" + cursor.getCount());
				FAuthLog.error(TAG, "getAuthConfig : authconfig 정보가 없음");
				return null;
			}

		} catch (Exception e) {
			FAuthLog.debug(TAG, "[AuthDBHelper] getAuthConfig error is " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return authConfig;
	}

	/**
	 * 인증장치 Index로 등록된 인증장치 정보 조회
	 * 
	 * @param authenticatorIndex
	 *            : 인증장치 Index
	 * @return
	 */
	public Authenticator getAuthenticator(byte authenticatorIndex) {
		Authenticator authenticator = null;
		Cursor cursor = null;
		try {
			String table = "authenticatortbl";
			// authenticatorindex is stored as a one-byte BLOB (see insertAuthenticator), so it
			// must be matched as a blob literal, not an integer. For example, if index 3 is
			// rendered as "03", the clause becomes authenticatorindex = x'03'.
			String authenticatorIndexStr = ByteHelper.byteArrayToHexString(new byte[] { authenticatorIndex });
			String whereclause = "authenticatorindex = x'" + authenticatorIndexStr + "'";

			// Anything other than exactly one matching row returns null.
			if ((cursor = m_db.query(table, null, whereclause, null, null, null, null)).getCount() != 1) {
				FAuthLog.error(TAG, "getAuthenticator : " + authenticatorIndex + "인덱스 인증장치가 조회되지 않음");
				return null;
			}
			cursor.moveToFirst();
			authenticator = getAuthenticator(cursor);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return authenticator;
	}

	/**
	 * AAID로 등록된 인증장치 정보를 조회
	 * 
	 * @param aaid
	 *            : AAID
	 * @return - Authenticator 객체 반환 - Authenticator 객체의 해당 조회 결과가 없는 경우 null 반환
	 */
	public Authenticator getAuthenticator(byte[] aaid) {
		if (aaid == null) {
			return null;
		}

		Authenticator authenticator = null;
		Cursor cursor = null;
		try {
			String table = "authenticatortbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String whereclause = "aaid = x'" + aaidStr + "'";

			// Anything other than exactly one matching row returns null, with no log.
			if ((cursor = m_db.query(table, null, whereclause, null, null, null, null)).getCount() != 1) {
				return null;
			}
			cursor.moveToFirst();
			authenticator = getAuthenticator(cursor);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return authenticator;
	}

	/**
	 * Cursor에서 인증장치 정보 dataset 추출
	 * 
	 * @param cursor
	 *            : 인증장치 조회 결과
	 * @return - AAID, 인증서개인키, wrapkey, AuthenticatorIndex, 인증장치 버전, 인증장치 종류,
	 *         등록가능 KeyInfo 개수, UV 종류, keyProtection종류, matcherProtection종류,
	 *         contentType, TCDisplay, 공개키 알고리즘, 등록성공 카운터값, 인증알고리즘, Full 또는
	 *         Surrogate 정보 값 설정
	 */
	private Authenticator getAuthenticator(Cursor cursor) {
		Authenticator authenticator = new Authenticator();
		authenticator.setAAID(cursor.getBlob(cursor.getColumnIndex("aaid")));
		authenticator.setAttestPrivKey(cursor.getBlob(cursor.getColumnIndex("attestprivkey")));
		authenticator.setWrapKey(cursor.getBlob(cursor.getColumnIndex("wrapkey")));
		authenticator.setRegCounter(cursor.getInt(cursor.getColumnIndex("regcounter")));
		// Single-byte columns are written as one-element arrays in insertAuthenticator, and
		// element 0 reverses that.
		authenticator
				.setAuthenticatorIndex(cursor.getBlob(cursor.getColumnIndex("authenticatorindex"))[0]);
		authenticator.setAuthenticatorVersion(cursor
				.getShort(cursor.getColumnIndex("authenticatorversion")));
		authenticator.setAuthenticatorType(cursor.getShort(cursor.getColumnIndex("authenticatortype")));
		authenticator.setMaxKeyHandles(cursor.getBlob(cursor.getColumnIndex("maxkeyhandles"))[0]);
		authenticator.setUserVerification(cursor.getInt(cursor.getColumnIndex("userverification")));
		authenticator.setKeyProtection(cursor.getShort(cursor.getColumnIndex("keyprotection")));
		authenticator.setMatcherProtection(cursor.getShort(cursor.getColumnIndex("matcherprotection")));
		authenticator.setTCDisplay(cursor.getShort(cursor.getColumnIndex("tcdisplay")));
		authenticator.setAuthenticationAlg(cursor
				.getShort(cursor.getColumnIndex("authenticationalg")));
		authenticator.setPublicKeyAlgandEncoding(cursor.getShort(cursor
				.getColumnIndex("publickeyalg")));
		authenticator.setContentType(cursor.getBlob(cursor.getColumnIndex("contenttype")));

		// Flags are stored as 1/0 integers; any value other than 1 reads as false.
		int isFull = cursor.getInt(cursor.getColumnIndex("attestfull"));
		if (isFull == 1)
			authenticator.setAttestationFull(true);
		else
			authenticator.setAttestationFull(false);

		int isSurrogate = cursor.getInt(cursor.getColumnIndex("attestsurrogate"));
		if (isSurrogate == 1)
			authenticator.setAttestationSurrogate(true);
		else
			authenticator.setAttestationSurrogate(false);

		return authenticator;
	}

	/**
	 * 등록된 KeyInfo 정보를 AAID와 KeyID를 통해 조회
	 * 
	 * @param aaid
	 *            : AAID -> 필수
	 * @param keyId
	 *            : KeyID -> 필수
	 * @return - keyInfo 객체 - null
	 */
	public KeyInfo getKeyInfo(byte[] aaid, byte[] keyId) {
		if (aaid == null) {
			FAuthLog.error(TAG, "getKeyInfo : aaid가 null임");
			return null;
		}
		if(keyId == null) {
			FAuthLog.error(TAG, "getKeyInfo : keyId가 null임");
			return null;
		}
		KeyInfo keyInfo = null;
		Cursor cursor = null;
		try {
			String table = "keyinfotbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String keyIdStr = ByteHelper.byteArrayToHexString(keyId);
			String whereclause = "aaid = x'" + aaidStr + "' and keyid = x'"
					+ keyIdStr + "'";

			int count = 0;
			// There are three outcomes. Exactly one row gives a filled KeyInfo, with aaid and
			// keyId taken from the arguments. No row gives the marker object below. Any other
			// count, or an exception, gives null. The (aaid, keyid) primary key normally rules out
			// more than one row.
			if ((count = (cursor = m_db.query(table, null, whereclause, null, null, null, null)).getCount()) == 1) {

				keyInfo = new KeyInfo();
				cursor.moveToFirst();
				keyInfo.setAAID(aaid);
				keyInfo.setKeyId(keyId);
				keyInfo.setkHAccessToken(cursor.getBlob(cursor.getColumnIndex("khaccesstoken")));
				keyInfo.setSignCounter(cursor.getInt(cursor.getColumnIndex("signcounter")));
			} else if(count == 0) {
				FAuthLog.debug(TAG, "getKeyInfo에서 지정한 KeyID 데이터가 없기 때문에 (byte)0x07, (byte)0x02 특수 값으로 전달");
				KeyInfo resetKeyInfo = new KeyInfo();
				// The marker KeyInfo has only this fixed two-byte keyId set, with no AAID, token
				// or counter. Callers must tell it apart from a real record and from null.
				byte []resetKeyId = new byte[] {(byte)0x07,(byte)0x02};
				resetKeyInfo.setKeyId(resetKeyId);
				return resetKeyInfo;
			} else {
				keyInfo = null;
				FAuthLog.error(TAG, "getKeyInfo :  AAID (" + ByteHelper.byteArrayToHexString(aaid) + "), KeyId ("
						+ ByteHelper.byteArrayToHexString(keyId) + ")에 해당하는 KeyInfo가 없거나 또는 2개 이상임");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return keyInfo;
	}

	/**
	 * 등록된 인증장치 PNG 색상 팔레트 정보 조회
	 * 
	 * @param aaid
	 *            : 인증장치 AAID
	 * @param seq
	 *            : 인증장치 PNG 색상 순번
	 * @return - 색상 R값, G값, B값, 색 팔레트 ID
	 * @throws AuthException
	 *             : 파라미터 에러 또는 값 조회 에러시 발생함.
	 */
	public PaletteRecord[] getPallettes(byte[] aaid, int seq) throws AuthException {
		if (aaid == null) {
			FAuthLog.error(TAG, "getPallettes : aaid가 null임");
			throw new AuthException("aaid가 null임");
		}
		PaletteRecord[] paletteEntry = null;
		Cursor cursor = null;
		try {
			String table = "pallettetbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			// seq here selects the PNG whose palette is wanted, so every returned row has the same
			// seq.
			String whereclause = "aaid = x'" + aaidStr + "' and seq = "
					+ seq;
			String orderby = "seq";

			// No rows returns null, while errors are thrown as AuthException, so callers must
			// handle both.
			if ((cursor = m_db.query(table, null, whereclause, null, null, null, orderby)).getCount() <= 0) {
				return null;
			}
			paletteEntry = new PaletteRecord[cursor.getCount()];
			cursor.moveToFirst();

			int i = 0;
			do {
				PaletteRecord palette = new PaletteRecord();

				palette.setAaid(aaid);
				palette.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
				palette.setRed(cursor.getShort(cursor.getColumnIndex("r")));
				palette.setGreen(cursor.getShort(cursor.getColumnIndex("g")));
				palette.setBlue(cursor.getShort(cursor.getColumnIndex("b")));

				paletteEntry[i] = palette;
				i++;
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return paletteEntry;
	}

	/**
	 * 인증장치에 등록되어 있는 PNG 헤더 정보 조회
	 * 
	 * @param aaid
	 *            : 조회할 인증장치의 AAID
	 * @return PNG 헤더 정보
	 * @throws AuthException
	 *             : 파라미터 에러 또는 값 조회 에러시 발생함.
	 */
	public PngRecord[] getPNGs(byte[] aaid) throws AuthException {
		if (aaid == null) {
			FAuthLog.error(TAG, "getPNGs : aaid가 null임");
			throw new AuthException("aaid가 null임");
		}
		PngRecord[] pngHeaders = null;
		Cursor cursor = null;
		try {
			String table = "pngtbl";
			String sValue = ByteHelper.byteArrayToHexString(aaid);
			String strSelection = "aaid = x'" + sValue + "'";
			String orderby = "seq";
			if ((cursor = m_db.query(table, null, strSelection, null, null, null, orderby)).getCount() <= 0) {
				return null;
			}
			pngHeaders = new PngRecord[cursor.getCount()];
			cursor.moveToFirst();
			int i = 0;
			do {
				PngRecord png = new PngRecord();
				png.setAaid(aaid);
				png.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
				png.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
				png.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
				// PNG header bytes are stored as one-element BLOBs (see insertPNGs) and unpacked
				// from element 0.
				png.setBitDepth(cursor.getBlob(cursor.getColumnIndex("bitdepth"))[0]);
				png.setColorType(cursor.getBlob(cursor.getColumnIndex("colortype"))[0]);
				png.setCompression(cursor.getBlob(cursor.getColumnIndex("compression"))[0]);
				png.setFilter(cursor.getBlob(cursor.getColumnIndex("filter"))[0]);
				png.setInterlace(cursor.getBlob(cursor.getColumnIndex("interlace"))[0]);

				pngHeaders[i] = png;
				i++;
			} while (cursor.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("에러가 발생함");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pngHeaders;
	}

	/**
	 * Full 타입 인증인 경우 인증서 정보 등록
	 * 
	 * @param dbhelper
	 *            : SQLiteDatabase 객체
	 * @param aaid
	 *            : 인증장치 AAID
	 * @param arrayAttestationCerts
	 *            : 등록할 인증서 정보
	 * @return 인증서 정보 등록 성공시 true, 실패시 false
	 */
	private boolean insertAttestationCerts(SQLiteDatabase dbhelper, byte[] aaid, byte[][] arrayAttestationCerts) {

		// seq is the array index, so certs are read back in this order by getAttestationCerts. The
		// (aaid, seq) primary key makes a second call for the same AAID fail on the first row.
		// Rows inserted before a failure are not removed here.
		for (int i = 0; i < arrayAttestationCerts.length; i++) {
			ContentValues values = new ContentValues();
			values.put("aaid", aaid);
			values.put("seq", i);
			values.put("cert", arrayAttestationCerts[i]);
			try {
				if (dbhelper.insertOrThrow("certtble", null, values) != -1) {

				} else {
					return false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	/**
	 * 인증장치 정보를 데이터베이스에 등록
	 * 
	 * @param dbhelper
	 *            : SQLiteDatabase 객체
	 * @param authenticator
	 *            : 값 설정된 Authenticator 객체
	 * @return 인증장치 정보 등록 성공시 true, 실패시 false
	 */
	private boolean insertAuthenticator(SQLiteDatabase dbhelper, Authenticator authenticator) {
		// authenticatorindex is taken from the object as-is. updateAuthenticatorIndex changes it
		// later.
		ContentValues values = new ContentValues();
		values.put("aaid", authenticator.getAAID());
		values.put("authenticatorindex", new byte[] { authenticator.getAuthenticatorIndex() });
		values.put("attestprivkey", authenticator.getAttestPrivKey());
		values.put("wrapkey", authenticator.getWrapKey());
		values.put("regcounter", authenticator.getRegCounter());
		values.put("authenticatorversion", authenticator.getAuthenticatorVersion());
		values.put("authenticatortype", authenticator.getAuthenticatorType());
		values.put("maxkeyhandles", new byte[] { authenticator.getMaxKeyHandles() });
		values.put("userverification", authenticator.getUserVerification());
		values.put("keyprotection", authenticator.getKeyProtection());
		values.put("matcherprotection", authenticator.getMatcherProtection());
		values.put("tcdisplay", authenticator.getTCDisplay());
		values.put("authenticationalg", authenticator.getAuthenticationAlg());
		values.put("publickeyalg", authenticator.getPublicKeyAlgandEncoding());
		values.put("contenttype", authenticator.getContentType());

		// Booleans are stored as 1/0 to match the NOT NULL DEFAULT 0 integer columns.
		if (authenticator.isAttestationFull()) {
			values.put("attestfull", 1);
		} else {
			values.put("attestfull", 0);
		}

		if (authenticator.isAttestationSurrogate()) {
			values.put("attestsurrogate", 1);
		} else {
			values.put("attestsurrogate", 0);
		}

		try {
			if (dbhelper.insertOrThrow("authenticatortbl", null, values) != -1) {

			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * 인증장치 등록 데이터를 DB에 저장
	 * 
	 * @param metadataStatement
	 *            : METADATA Statement 값
	 * @param attestPrivKey
	 *            : 인증서 개인키
	 * @param attestationCerts
	 *            : 인증서 정보 (Full 인증장치시 필수)
	 * @param wrapKey
	 *            : wrap 키
	 * @param regCounter
	 *            : 인증장치 종류
	 * @param maxKeyHandles
	 *            : 등록가능 KeyInfo 개수
	 * @param userVerification
	 *            : UV 종류
	 * @return 인증장치 등록 정보 저장 성공시 true 실패시 false
	 */
	public boolean insertAuthenticatorInfo(MetadataStatement metadataStatement, byte[] attestPrivKey,
			byte[][] attestationCerts, byte[] wrapKey, short regCounter, byte maxKeyHandles, short userVerification) {

		/** Authenticator 생성 */
		Authenticator authenticator = null;
		// Steps run in dependency order. The authenticatortbl row goes in first because certtble
		// and pngtbl rows reference it through a foreign key. A failure in a later step returns
		// false but leaves the earlier rows in place, unless the caller wraps the call in
		// beginTransaction, setTransactionSuccessful and endTransaction.
		if ((authenticator = createAuthenticator(metadataStatement, attestPrivKey, wrapKey, regCounter, maxKeyHandles,
				userVerification)) == null) {

			return false;
		}

		/** DB Authenticator 테이블에 인증장치 정보 등록 */
		if (insertAuthenticator(m_db, authenticator) == false) {

			return false;
		}

		byte[] aaid = authenticator.getAAID();
		// Certs are required only for full attestation; a surrogate-only authenticator stores
		// none.
		if (authenticator.isAttestationFull()) {
			if (attestationCerts == null) {
				return false;
			}
			if (insertAttestationCerts(m_db, aaid, attestationCerts) == false) {
				return false;
			}
		}

		/** METADATA PNG Characteristics정보, 팔레트 인덱스 정보 저장 */
		if (metadataStatement.getTcDisplayPNGCharacteristics() != null) {
			if (insertPNGs(m_db, aaid, metadataStatement.getTcDisplayPNGCharacteristics()) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * KeyInfo 정보 DB에 등록
	 * 
	 * @param keyInfo
	 *            : KeyInfo 객체 ex. AAID, KeyID, signCounter, kHAccessToken
	 * @return KeyInfo 정보 저장 성공시 true, 실패시 false
	 */
	public boolean insertKeyInfo(KeyInfo keyInfo) {
		ContentValues values = new ContentValues();
		values.put("aaid", keyInfo.getAAID());
		values.put("keyid", keyInfo.getKeyId());
		values.put("khaccesstoken", keyInfo.getkHAccessToken());
		values.put("signcounter", keyInfo.getSignCounter());

		try {
			if (m_db.insertOrThrow("keyinfotbl", null, values) != -1) {

			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 등록 PNG 정보 저장
	 * 
	 * @param dbhelper
	 *            : SQLiteDatabase 객체
	 * @param aaid
	 *            : 인증장치 AAID
	 * @param tcDisplayPNGCharacteristics
	 *            : TC Display 이미지 정보
	 * @return PNG 정보 등록 성공시 true, 실패시 false
	 */
	private boolean insertPNGs(SQLiteDatabase dbhelper, byte[] aaid,
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {

		for (int i = 0; i < tcDisplayPNGCharacteristics.length; i++) {

			ContentValues values = new ContentValues();
			values.put("aaid", aaid);
			values.put("seq", i);
			values.put("width", tcDisplayPNGCharacteristics[i].getWidth());
			values.put("height", tcDisplayPNGCharacteristics[i].getHeight());
			values.put("bitdepth", new byte[] { tcDisplayPNGCharacteristics[i].getBitDepth() });
			values.put("colortype", new byte[] { tcDisplayPNGCharacteristics[i].getColorType() });
			values.put("compression", new byte[] { tcDisplayPNGCharacteristics[i].getCompression() });
			values.put("filter", new byte[] { tcDisplayPNGCharacteristics[i].getFilter() });
			values.put("interlace", new byte[] { tcDisplayPNGCharacteristics[i].getInterlace() });

			try {
				if (dbhelper.insertOrThrow("pngtbl", null, values) == -1) {

					return false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// Palette rows reference the pngtbl row with the same (aaid, seq), so each PNG row
			// must be inserted before its palette rows.
			RgbPaletteEntry[] pallettes = tcDisplayPNGCharacteristics[i].getPallettes();

			if (pallettes != null) {
				for (int j = 0; j < pallettes.length; j++) {
					ContentValues values2 = new ContentValues();
					values2.put("aaid", aaid);
					// The palette's seq is the index of its PNG, not a per-entry counter. All
					// entries of one PNG share it, and pallettetbl has no key, so duplicate
					// entries are accepted.
					values2.put("seq", i);
					values2.put("r", pallettes[j].getR());
					values2.put("g", pallettes[j].getG());
					values2.put("b", pallettes[j].getB());

					try {
						if (dbhelper.insertOrThrow("pallettetbl", null, values2) != -1) {

						} else {
							return false;
						}
					} catch (SQLException e) {
						e.printStackTrace();
						return false;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 해당 KeyInfo가 이미 존재하는지 확인
	 * 
	 * @param aaid
	 *            : AAID
	 * @param keyId
	 *             KeyID
	 * @return - true Key ID가 이미 존재하거나 조회 에러 - false Key ID가 아직 존재하지 않음.
	 */
	public boolean isKeyIdAlreadlyExist(byte[] aaid, byte[] keyId) {
		// Starts as true, so a query failure counts as "exists" and a caller will not insert a
		// duplicate key.
		boolean isKeyIdAlreadlyExist = true;
		Cursor cursor = null;

		try {
			String table = "keyinfotbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String keyIdStr = ByteHelper.byteArrayToHexString(keyId);
			String whereclause = "aaid = x'" + aaidStr + "' and keyid = x'"
					+ keyIdStr + "'";
			int count = 0;
			// Any count above zero counts as existing.
			if ((count = (cursor = m_db.query(table, null, whereclause, null, null, null, null)).getCount()) == 0) {
				isKeyIdAlreadlyExist = false;
			}
		} catch (Exception e) {
			isKeyIdAlreadlyExist = true;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isKeyIdAlreadlyExist;
	}

	/** 인증장치 정보 Schema 생성 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		FAuthLog.info(TAG, "SW Auth DB onCreate");
		// aaid is the primary key, so registering the same AAID twice fails in
		// insertAuthenticator. SQLite does not enforce lengths like BLOB(9), and SHORT columns get
		// numeric affinity.
		String sqlCreateAuthenticatorTBLQuery = "CREATE TABLE authenticatortbl ( aaid BLOB(9) NOT NULL, attestprivkey BLOB, wrapkey BLOB NOT NULL, regcounter INTEGER NOT NULL, authenticatorindex BLOB(1), authenticatorversion SHORT NOT NULL, authenticatortype SHORT NOT NULL, maxkeyhandles BLOB(1) NOT NULL, userverification INTEGER NOT NULL, keyprotection SHORT NOT NULL, matcherprotection SHORT NOT NULL, tcdisplay SHORT NOT NULL, authenticationalg SHORT NOT NULL, publickeyalg SHORT NOT NULL, contenttype BLOB NOT NULL, attestfull INTEGER NOT NULL DEFAULT 0, attestsurrogate INTEGER NOT NULL DEFAULT 0, CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid));";
		db.execSQL(sqlCreateAuthenticatorTBLQuery);

		String sqlCreateCertTBLQuery = "CREATE TABLE certtble ( aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE,seq INTEGER NOT NULL, cert BLOB NOT NULL, CONSTRAINT sqlite_autoindex_certtbl_1 PRIMARY KEY (aaid, seq));";
		db.execSQL(sqlCreateCertTBLQuery);

		String sqlCreatePngTBLQuery = "CREATE TABLE pngtbl ( aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE,seq INTEGER NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, bitdepth BLOB(1) NOT NULL, colortype BLOB(1) NOT NULL, compression BLOB(1) NOT NULL, filter BLOB(1) NOT NULL, interlace BLOB(1) NOT NULL, CONSTRAINT sqlite_autoindex_pngtbl_1 PRIMARY KEY (aaid, seq));";
		db.execSQL(sqlCreatePngTBLQuery);

		// pallettetbl has no primary key. Its foreign key targets the (aaid, seq) primary key of
		// pngtbl, so removing an authenticator cascades through pngtbl to its palettes.
		String sqlCreatePalletteTBLQuery = "CREATE TABLE pallettetbl ( aaid BLOB(9) NOT NULL, seq INTEGER NOT NULL, r SHORT NOT NULL, g SHORT NOT NULL, b SHORT NOT NULL, CONSTRAINT aaid_seq_foreignkey FOREIGN KEY(aaid, seq) REFERENCES pngtbl(aaid, seq) ON DELETE CASCADE);";
		db.execSQL(sqlCreatePalletteTBLQuery);

		String sqlCreateKeyInfoTBLQuery = "CREATE TABLE keyinfotbl ( aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE,keyid BLOB NOT NULL, khaccesstoken BLOB, signcounter INTEGER NOT NULL, CONSTRAINT sqlite_autoindex_signcountertbl_1 PRIMARY KEY (aaid, keyid));";
		db.execSQL(sqlCreateKeyInfoTBLQuery);

		// //////////////// AUTH TABLE CREATE /////////////////

		String sqlCreateConfigTBLQuery = "CREATE TABLE configtble (userverify INTEGER, tokenlifetime INTEGER, passcode BLOB, tokencreationtime INTEGER, tokenvalue BLOB);";
		db.execSQL(sqlCreateConfigTBLQuery);
		db.execSQL(ConfigSqlBuilder.buildInsertSql());

	}

	/**
	 * DB Table Upgrade 처리 모든 테이블에 대해서 Drop 처리하고, 새롭게 테이블 생성
	 * 
	 * @see DB_VERSION
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped, including keys and config, so raising DB_VERSION or calling
		// onResetAuthDB discards all registrations and settings.
		db.execSQL("DROP TABLE IF EXISTS authenticatortbl");
		db.execSQL("DROP TABLE IF EXISTS certtble");
		db.execSQL("DROP TABLE IF EXISTS pngtbl");
		db.execSQL("DROP TABLE IF EXISTS pallettetbl");
		db.execSQL("DROP TABLE IF EXISTS keyinfotbl");
		db.execSQL("DROP TABLE IF EXISTS configtble");
		// Recreating the tables also re-inserts the default config row.
		onCreate(db);
	}

	/** 트랜잭션 작업 성공 설정 */
	public void setTransactionSuccessful() {
		m_db.setTransactionSuccessful();
	}

	/**
	 * DB에 Auth 관련 설정 정보 수정 Token 값도 업데이트를 수행함.
	 * 
	 * @param authConfig
	 *            : AuthConfig 객체
	 * @return 항상 true (수정 결과는 로그로만 남김)
	 */
	public boolean updateAuthConfig(AuthConfig authConfig) {
		boolean isSuccess = true;
		FAuthLog.debug(TAG, "[AuthDBHelper] updateAuthConfig  : ");
		try {
			ContentValues values = new ContentValues();
			values.put("userverify", authConfig.getUserVerify());
			values.put("tokenlifetime", authConfig.getTokenLifeTime());
			values.put("passcode", authConfig.getPassCode());
			values.put("tokencreationtime", authConfig.getTokenCreationTime());
			values.put("tokenvalue", authConfig.getTokenValue());
		
			FAuthLog.debug(TAG, "[AuthDBHelper] updateAuthConfig ContectValue  is   " + values.keySet());

			// With no where clause the update touches every row. Exactly one is expected.
			int updateCount = m_db.update("configtble", values, null, null);
			if (updateCount != 1)
				isSuccess = false;
		} catch (Exception e) {
			FAuthLog.debug(TAG,  "[AuthDBHelper] updateAuthConfig error : " + e.getMessage());
			e.printStackTrace();
			isSuccess = false;
		}
		
		FAuthLog.debug(TAG,  "[AuthDBHelper] updateAuthConfig result is  "+isSuccess);
		return true;
	}

	/**
	 * 인증장치 Index 변경
	 * 
	 * @param aaid
	 *            : 변경할 인증장치 AAID
	 * @param authenticatorIndex
	 *            : 변경할 인증장치 Index
	 * @return AuthenticatorIndex 수정 성공시 true, 실패시 false
	 */
	public boolean updateAuthenticatorIndex(byte[] aaid, byte authenticatorIndex) {
		String aaidStr = ByteHelper.byteArrayToHexString(aaid);
		String strSelection = "aaid = x'" + aaidStr + "'";

		try {
			ContentValues values = new ContentValues();
			values.put("authenticatorindex", new byte[] { authenticatorIndex });

			// Exactly one row must change, so an unregistered AAID returns false.
			if (m_db.update("authenticatortbl", values, strSelection, null) == 1) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * KeyInfo 값 변경
	 * 
	 * @param keyInfo
	 *            : KeyInfo 객체 ex. AAID, KeyID, signCounter, kHAccessToken
	 * @return KeyInfo 값 변경 성공시 true, 실패시 false
	 */
	public boolean updateKeyInfo(KeyInfo keyInfo) {
		String aaidStr = ByteHelper.byteArrayToHexString(keyInfo.getAAID());
		String keyidStr = ByteHelper.byteArrayToHexString(keyInfo.getKeyId());
		String strSelection = "aaid = x'" + aaidStr + "' and keyid = x'" + keyidStr
				+ "'";

		try {
			ContentValues values = new ContentValues();
			// aaid and keyid are rewritten with the same values matched by the where clause, so
			// the key itself never changes here.
			values.put("aaid", keyInfo.getAAID());
			values.put("keyid", keyInfo.getKeyId());
			values.put("khaccesstoken", keyInfo.getkHAccessToken());
			values.put("signcounter", keyInfo.getSignCounter());

			if (m_db.update("keyinfotbl", values, strSelection, null) == 1) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 앱 등록 카운터 변경
	 * 
	 * @param aaid
	 *            : 변경할 인증장치 AAID
	 * @param regCounter
	 *            : 변경할 RegCounter 값
	 * @return RegCounter 값 변경 성공시 true, 실패시 false
	 */
	public boolean updateRegCounter(byte[] aaid, int regCounter) {
		String aaidStr = ByteHelper.byteArrayToHexString(aaid);
		String strSelection = "aaid = x'" + aaidStr + "'";

		try {
			ContentValues values = new ContentValues();
			values.put("regcounter", regCounter);

			// Exactly one row must change, so an unregistered AAID returns false.
			if (m_db.update("authenticatortbl", values, strSelection, null) == 1) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 토큰 유효 시간 변경
	 * 
	 * @param tokenLifeTime
	 *            : 토큰 유효 시간
	 * @return 토큰 유효 시간 변경 성공시 true, 실패시 false
	 */
	public boolean updateTokenLifeTime(int tokenLifeTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("tokenlifetime", tokenLifeTime);

			// Only tokenlifetime changes; the rest of the config row is left untouched.
			if (m_db.update("configtble", values, null, null) == 1) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * UserVertify 값 변경
	 * 
	 * @param isUserVerify
	 *            : true 사용자 검증 사용, false 사용자 검증 미사용
	 * @return UserVertify 변경 성공시 true, 실패시 false
	 */
	public boolean updateUserVerify(boolean isUserVerify) {
		try {
			ContentValues values = new ContentValues();
			// The flag is stored as 1/0, the same encoding getAuthConfig reads back as an int.
			if (isUserVerify == true)
				values.put("userverify", 1);
			else
				values.put("userverify", 0);

			if (m_db.update("configtble", values, null, null) == 1) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * AAID로 등록된 KeyInfo 정보 모두 삭제
	 * 
	 * @param aaid
	 *            : AAID
	 * @return KeyInfo 삭제 성공시 true, 실패시 false
	 */
	public boolean deleteKFIDOKeyInfo(byte[] aaid) {
		if (aaid == null) {
			FAuthLog.error(TAG, "deleteKeyInfo : aaid가 null임");
			return false;
		}

		boolean isDeleted = false;
		try {
			String table = "keyinfotbl";
			String aaidStr = ByteHelper.byteArrayToHexString(aaid);
			String whereclause = "aaid = x'" + aaidStr + "'";
			// Removes every key registered under the AAID and keeps the authenticator row. Zero
			// matches still returns true.
			m_db.delete(table, whereclause, null);

			isDeleted = true;
		} catch (Exception e) {
			isDeleted = false;
			e.printStackTrace();
		}
		return isDeleted;
	}

	/**
	 * 인증장치 DB 초기화 onUpgrade 함수 호출하여 초기화.
	 *
	 * @return DB 초기화 성공시 true
	 * @throws Exception : 초기화 에러 발생시 exception 전달
	 */
	public boolean onResetAuthDB() throws Exception {
		// DROP TABLE IF EXISTS 처리 및 테이블 삭제 후 재생성
		onUpgrade(m_db, 1, 1);
		return true;
	}

}
