/*
 * Keeps the ASM's authenticator, registration and configuration records in one SQLite database,
 * through a single shared helper and connection. getInstance creates the helper once. Its
 * constructor opens the writable database, which makes SQLiteOpenHelper run onCreate on first use,
 * and turns on foreign keys so that deleting an authenticator row cascades to its registration
 * rows. Read methods query authenticatorinfotbl, registerinfotbl or configtbl, copy cursor rows
 * into ASMAuthenticator, ASMRegisterInfo, ASMConfig or plain arrays, and close their cursor in a
 * finally block. Most methods report failure by returning null, false or -1 instead of throwing.
 * Callers group writes with beginTransaction, setTransactionSuccessful and endTransaction on the
 * same connection.
 */
package com.dream.magic.fido.authenticator.common.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;

import java.util.ArrayList;

/**
 * Built only through getInstance: the private constructor and the static dbHelper give one helper,
 * and so one connection, shared by all callers until close runs.
 */
public class ASMDBHelper extends SQLiteOpenHelper {

    private static final String TAG = ASMDBHelper.class.getSimpleName();

    private static final String DB_NAME = "asm.db"; // db 이름
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade erases
     * every stored authenticator, registration and config value.
     */
    private static final int DB_VERSION = 1; // db 버전
    /**
     * Cached instance returned by getInstance. It is guarded by the class lock both there (static
     * synchronized) and in close, and close sets it back to null.
     */
    private static ASMDBHelper dbHelper = null;

    /**
     * Connection opened once in the constructor and used by almost every method. The transaction
     * methods act on it, so begin, the writes and end must all go through this same object.
     */
    private SQLiteDatabase db;
    /**
     * Written only by getKFIDODelCert and read by getDeleteAAID and getDeleteKeyID. It is null
     * until a call finds a match, and a later call that matches nothing leaves the previous values
     * in place.
     */
    private String deletedAaid = null;
    private String deletedKeyId = null;

    private ASMDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        db = getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    public static String getDBName() {
        return DB_NAME;
    }

    // 한번 생성한 인스턴스를 계속 사용한다
    public synchronized static ASMDBHelper getInstance(Context context) {
        // Created on the first call only. The context passed on later calls is ignored until close
        // clears the cached instance.
        if (dbHelper == null) {
            dbHelper = new ASMDBHelper(context);
            FAuthLog.info(TAG, "ASM Auth DB");
        }

        return dbHelper;
    }

    public void beginTransaction() {

        // Starts an exclusive transaction on the shared connection. Pair it with endTransaction in
        // a finally block: the changes commit only if setTransactionSuccessful ran before
        // endTransaction, and otherwise they are rolled back.
        db.beginTransaction();
    }

    public void close() {

        // This closes the shared connection and clears the cached instance, so the next
        // getInstance call opens a new connection.
        synchronized (ASMDBHelper.class) {
            db.close();
            // Code that kept a reference to this instance still points at the closed connection.
            // The identity check keeps a newer instance from being cleared when an older instance
            // is closed again.
            if (dbHelper == this) {
                dbHelper = null;
            }
        }
    }

    // AppId와 KeyId를 받아 해당 RegisterInfo를 삭제
    public boolean deleteASMRegisterInfo(String appId, String keyId) {
        // The return value only says the delete ran without an exception. Deleting zero rows, for
        // example for an appId and keyId pair that was never registered, still returns true.
        if (appId == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : appId가 null임");
            return false;
        }
        if (keyId == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : keyId가 null임");
            return false;
        }

        try {
            String where = "appid = ? and keyid = ?";
            String[] whereArgs = {appId, keyId};

            db.delete("registerinfotbl", where, whereArgs);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    // AAID와 KeyId를 받아 해당 RegisterInfo를 삭제
    public boolean deleteASMRegisterInfoWithaaidAndkeyid(String aaid,
                                                         String keyid) {
        // Same as deleteASMRegisterInfo but selects by aaid instead of appid. Every row with that
        // aaid and keyid pair is removed, whatever its appid, callerid or personaid. A match of
        // zero rows still returns true.
        if (aaid == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : aaid null임");
            return false;
        }
        if (keyid == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : keyId가 null임");
            return false;
        }

        try {
            String where = "aaid = ? and keyid = ?";
            String[] whereArgs = {aaid, keyid};

            db.delete("registerinfotbl", where, whereArgs);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean deleteAuthenticator(String strAAID) {
        // There is no null check. String.valueOf turns a null AAID into the text "null", which
        // matches only a row holding that literal text. With foreign keys on, deleting the
        // authenticator row also deletes every registerinfotbl row with the same aaid. Returns
        // true even when no row matched.
        try {
            String where = "aaid = ?";
            String[] whereArgs = {String.valueOf(strAAID)};

            db.delete("authenticatorinfotbl", where, whereArgs);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void endTransaction() {

        db.endTransaction();
    }

    public boolean isTransaction() {
        // Otherwise delegates to inTransaction on the shared connection, which is true between
        // beginTransaction and endTransaction.
        if (null == db) {
            return true; // db가 없으면 트랜잭션 중인 것으로 처리한다.
        }
        return db.inTransaction();
    }

    // 등록된 모든 인증장치를 AAID 순으로 반환
    public ASMAuthenticator[] getAllAuthenticators() {

        Cursor cur = null;

        try {

            // Ordered by aaid, so the array order is stable across calls. Returns null, never an
            // empty array, when the table is empty or the query fails, so callers must check for
            // null.
            cur = db.query("authenticatorinfotbl", null, null, null,
                    null, null, "aaid");

            int count = cur.getCount();

            if (count > 0) {
                ArrayList<ASMAuthenticator> registerInfoList = new ArrayList<ASMAuthenticator>();
                cur.moveToFirst();

                // moveToFirst is safe because count > 0. The do-while reads the first row before
                // advancing and stops when moveToNext returns false after the last row.
                do {

                    ASMAuthenticator authenticator = getASMAuthenticator(cur);
                    registerInfoList.add(authenticator);

                } while (cur.moveToNext());

                ASMAuthenticator[] authenifo = registerInfoList
                        .toArray(new ASMAuthenticator[count]);

                return authenifo;
            } else {
                FAuthLog.debug(TAG, "getAllAuthenticators : 등록된 인증장치가 없음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // AAID, CallerId, PersonaId에 일치하는 AppId 목록(중복 제외)을 반환
    public String[] getAppIds(String aaid, String callerId, String personaId) {
        Cursor cur = null;

        try {

            String where = "aaid = ? and callerid = ? and personaid = ?";
            // String.valueOf turns any null argument into the text "null", which then has to match
            // a stored value literally instead of failing.
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(callerId),
                    String.valueOf(personaId)};

            String[] columns = {"appid"};
            // The leading true makes this a SELECT DISTINCT on appid. An app registered with
            // several keys under the same aaid, callerId and personaId appears once: three rows
            // with appid A and one with B give {A, B}, in the order SQLite returns them.
            cur = db.query(true, "registerinfotbl", columns,
                    where, whereArgs, null, null, null, null);

            // A false moveToFirst means no match, reported as null. After it succeeds, the loop
            // reads exactly count rows, advancing once per element.
            if (!cur.moveToFirst()) {
                return null;
            }

            int count = cur.getCount();
            String[] appIds = new String[count];

            for (int i = 0; i < count; i++) {
                appIds[i] = RegisterInfoQueries.getAppId(cur);
                cur.moveToNext();
            }

            return appIds;

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

    }

    // DB로 부터 ASMAuthenticator를 반환하기 위해 사용되는 함수
    private ASMAuthenticator getASMAuthenticator(Cursor cur) {
        // Reads the row the cursor is currently on, so callers must position it first with
        // moveToFirst or moveToNext. Each column is looked up by name, so column order in the
        // table does not matter. Flag columns are stored as integers and only the value 1 maps to
        // true; insertASMAuthenticator writes 1 or 0 for them.
        ASMAuthenticator result = new ASMAuthenticator();
        int index;

        index = cur.getColumnIndex("aaid");
        String aaid = cur.getString(index);
        result.setAAID(aaid);

        index = cur.getColumnIndex("authenticatorindex");
        // Columns declared SHORT in onCreate are read back with getShort into short locals before
        // being passed to the setters.
        short authenticatorindex = cur.getShort(index);
        result.setAuthenticatorIndex(authenticatorindex);

        index = cur.getColumnIndex("asmversions");
        String asmversions = cur.getString(index);
        result.setAsmVersions(asmversions);

        index = cur.getColumnIndex("isuserenrolled");
        int isuserenrolled = cur.getInt(index);
        result.setUserEnrolled(isuserenrolled == 1);

        index = cur.getColumnIndex("hassettings");
        int hassettings = cur.getInt(index);
        result.setHasSettings(hassettings == 1);

        index = cur.getColumnIndex("assertionscheme");
        String assertionscheme = cur.getString(index);
        result.setAssertionscheme(assertionscheme);

        index = cur.getColumnIndex("authenticationalg");
        short authenticationalg = cur.getShort(index);
        result.setAuthenticationAlg(authenticationalg);

        index = cur.getColumnIndex("attestationtypes");
        String attestationtypes = cur.getString(index);
        result.setAttestationTypes(attestationtypes);

        index = cur.getColumnIndex("userverification");
        int userverification = cur.getInt(index);
        result.setUserVerification(userverification);

        index = cur.getColumnIndex("keyprotection");
        short keyprotection = cur.getShort(index);
        result.setKeyProtection(keyprotection);

        index = cur.getColumnIndex("matcherprotection");
        short matcherprotection = cur.getShort(index);
        result.setMatcherProtection(matcherprotection);

        index = cur.getColumnIndex("attachmenthint");
        short attachmenthint = cur.getShort(index);
        result.setAttachmentHint(attachmenthint);

        index = cur.getColumnIndex("issecondfactoronly");
        int issecondfacotronly = cur.getInt(index);
        result.setSecondFactorOnly(issecondfacotronly == 1);

        index = cur.getColumnIndex("isroamingauthenticator");
        int isroamingauthenticator = cur.getInt(index);
        result.setRoamingAuthenticator(isroamingauthenticator == 1);

        index = cur.getColumnIndex("supportedextensionids");
        String supportedextensionids = cur.getString(index);
        result.setSupportedExtensionIds(supportedextensionids);

        index = cur.getColumnIndex("tcdisplay");
        short tcdisplay = cur.getShort(index);
        result.setTCDisplay(tcdisplay);

        index = cur.getColumnIndex("tccontenttype");
        String tccontenttype = cur.getString(index);
        result.setTCContentType(tccontenttype);

        index = cur.getColumnIndex("tcpngs");
        String tcpngs = cur.getString(index);
        result.setTCPNGs(tcpngs);

        index = cur.getColumnIndex("title");
        String title = cur.getString(index);
        result.setTitle(title);

        index = cur.getColumnIndex("description");
        String description = cur.getString(index);
        result.setDescription(description);

        index = cur.getColumnIndex("icon");
        String icon = cur.getString(index);
        result.setIcon(icon);

        return result;
    }

    // DB로 부터 인증 장치 인덱스에 따른 인증장치를 반환하기 위해 사용되는 함수
    public ASMAuthenticator getASMAuthenticator(short authenticatorIndex) {
        Cursor cur = null;

        try {
            // The index is a short, so concatenating it into the selection gives only a number,
            // such as "authenticatorindex = 3". Exactly one matching row is required: zero rows or
            // a duplicated index both log an error and return null.
            String where = "authenticatorindex = "
                    + authenticatorIndex;

            cur = db.query("authenticatorinfotbl", null, where, null,
                    null, null, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();

                ASMAuthenticator authenticator = getASMAuthenticator(cur);

                return authenticator;
            } else {
                FAuthLog.error(TAG, "getAuthenticator : "
                        + authenticatorIndex + "인덱스 인증장치가 조회되지 않음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB로 부터 AAID에 따른 인증장치를 반환하기 위해 사용되는 함수
    public ASMAuthenticator getASMAuthenticator(String aaid) {
        Cursor cur = null;

        try {
            // aaid is the table's primary key, so at most one row can match. The count check makes
            // an unknown AAID log an error and return null.
            String where = "aaid = ?";
            String[] whereArgs = {String.valueOf(aaid)};

            cur = db.query("authenticatorinfotbl", null, where, whereArgs,
                    null, null, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();

                ASMAuthenticator authenticator = getASMAuthenticator(cur);

                return authenticator;
            } else {
                FAuthLog.error(TAG, "getAuthenticator : " + aaid
                        + " 인증장치가 조회되지 않음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB로 부터 ASMConfig(ASMToken, AuthIndex, UVToken)를 얻기 위해 사용되는 함수
    public ASMConfig getASMConfig() {
        FAuthLog.debug(TAG, "[ASBDBHelper] getASMConfig() ");
        Cursor cur = null;
        try {
            // configtbl is expected to hold a single row. If it is empty or has several rows, the
            // method logs and returns null rather than picking one.
            cur = db.query("configtbl", null, null, null, null,
                    null, null);

            if (cur.getCount() == 1) {
                ASMConfig config = new ASMConfig();
                cur.moveToFirst();

                config.setAsmToken(ConfigQueries.getAsmToken(cur));
                config.setAuthIndex(ConfigQueries.getAuthIndex(cur));
                config.setUvToken(ConfigQueries.getUvToken(cur));

                return config;
            } else {
                FAuthLog.error(TAG, "getASMConfig : asmconfig 정보가 없음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB로 부터 ASMRegisterInfo를 반환하기 위해 사용되는 함수
    public ASMRegisterInfo getASMRegisterInfo(String appId, String keyId) {

        // Unlike the String.valueOf pattern in other lookups, a null appId or keyId is rejected
        // here before any query runs.
        if (appId == null) {
            FAuthLog.error(TAG, "getASMRegisterInfo : appId가 null임");
            return null;
        }
        if (keyId == null) {
            FAuthLog.error(TAG, "getASMRegisterInfo : keyId가 null임");
            return null;
        }

        Cursor cur = null;

        try {

            String where = "appid = ? and keyid = ?";
            String[] whereArgs = {appId, keyId};
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            // A count of 0 returns null without logging. Two or more rows for the same appId and
            // keyId log an error and also return null, so the return value alone does not tell a
            // duplicate from a missing entry.
            int count = cur.getCount();

            if (count == 0) {
                return null;
            } else if (count == 1) {
                ASMRegisterInfo result = new ASMRegisterInfo();
                cur.moveToFirst();

                // Only aaid, callerid, personaid, appid, keyhandle, keyid and currenttimestamp are
                // copied. The signcert and kmcert columns are not set on the result; the
                // certificate can be read through getSignCertByKeyId or getSignCertByKeyHandle.
                result.setAAID(RegisterInfoQueries.getAaid(cur));
                result.setCallerId(cur.getString(cur
                        .getColumnIndex("callerid")));
                result.setPersonaId(cur.getString(cur
                        .getColumnIndex("personaid")));
                result.setAppId(RegisterInfoQueries.getAppId(cur));
                result.setKeyHandle(RegisterInfoQueries.getKeyHandle(cur));
                result.setKeyId(RegisterInfoQueries.getKeyId(cur));
                result.setCurrentTimeStamp(cur.getLong(cur
                        .getColumnIndex("currenttimestamp")));

                return result;
            } else {
                FAuthLog.error(TAG, "getASMRegisterInfo :  AppId (" + appId
                        + "), KeyId (" + keyId + ")에 해당하는 RegisterInfo가 없거나 또는 2개 이상임");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB로 부터 ASMToken을 얻기위해 사용되는 함수
    public byte[] getASMToken() {
        Cursor cur = null;
        byte[] asmtoken = null;
        try {
            // Reads only the asmtoken column of the single configtbl row. It applies the same
            // exactly-one-row test as getASMConfig and shares its log message.
            cur = db.query("configtbl", null, null, null, null,
                    null, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();

                asmtoken = ConfigQueries.getAsmToken(cur);

                return asmtoken;
            } else {
                FAuthLog.error(TAG, "getASMConfig : asmconfig 정보가 없음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB로 부터 다음에 삽입할 인증 장치 Index를 얻기위해 사용되는 함수
    public short getAuthIndex() {
        Cursor cur = null;
        // -1 is the failure value both when configtbl does not have exactly one row and when the
        // query throws. The authindex column is declared with DEFAULT 1, so a row inserted without
        // that column yields 1 here.
        short authIndex = -1;
        try {
            cur = db.query("configtbl", null, null, null, null,
                    null, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();

                authIndex = ConfigQueries.getAuthIndex(cur);

                return authIndex;
            } else {
                FAuthLog.error(TAG, "getASMConfig : asmconfig 정보가 없음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return -1;

        } finally {
            if (null != cur)
                cur.close();
        }

        return -1;
    }

    // DB로 부터 KeyHandle을 얻기 위해 사용되는 함수
    public String getKeyHandle(String aaid, String appId, String callerId,
                               String personaId, String keyId) {

        Cursor cur = null;

        try {

            // All five values must match. A null argument becomes the text "null" through
            // String.valueOf. Zero rows return null silently; two or more rows log an error and
            // return null.
            String where = "aaid = ? and appid = ? and callerid = ? and personaid = ? and keyid = ?";
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(callerId), String.valueOf(personaId),
                    String.valueOf(keyId)};
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            int count = cur.getCount();

            if (count == 0) {
                return null;
            } else if (count == 1) {
                cur.moveToFirst();

                String result = RegisterInfoQueries.getKeyHandle(cur);
                return result;
            } else {
                FAuthLog.error(TAG, "getASMRegisterInfo :  AppId (" + appId
                        + "), KeyId (" + keyId + ")에 해당하는 KeyHandle이 2개 이상임");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // 조건에 일치하는 KeyHandle 목록을 반환
    public String[] getKeyHandles(String aaid, String appId, String callerId,
                                  String personaId) {

        Cursor cur = null;

        try {

            String where = "aaid = ? and appid = ? and callerid = ? and personaid = ?";
            // Returns the key handles of every registration for this aaid, appId, callerId and
            // personaId combination, in cursor order, or null when there is none.
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(callerId), String.valueOf(personaId)};
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            int count = cur.getCount();
            String[] keyHandleList = new String[count];
            String[] signCertList = new String[count];

            for (int i = 0; i < count; i++) {
                keyHandleList[i] = RegisterInfoQueries.getKeyHandle(cur);
                signCertList[i] = RegisterInfoQueries.getSignCert(cur);

                cur.moveToNext();
            }

            return keyHandleList;
        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

    }

    // 등록된 모든 SignCert와 AAID를 반환
    public String[][] getSignCertAndAAID() {
        String[][] list = null;

        Cursor cur = null;

        try {
            // On an open helper, getWritableDatabase returns the database already held, so this
            // reads through the same connection as db. Each result row is {signcert, aaid}; two
            // registrations give a 2x2 array, and an empty table gives null.
            SQLiteDatabase readDB = getWritableDatabase();
            cur = readDB.rawQuery("SELECT signcert, aaid FROM registerinfotbl",
                    null);
            if (!cur.moveToFirst()) {
                return null;
            }
            int count = cur.getCount();

            list = new String[count][2];

            for (int i = 0; i < count; i++) {
                list[i][0] = RegisterInfoQueries.getSignCert(cur);
                list[i][1] = RegisterInfoQueries.getAaid(cur);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cur)
                cur.close();
        }
        return list;
    }

    // 등록된 모든 KeyHandle, AAID, SignCert를 반환
    public String[][] getAllKeyHandleAAIDSignCert() {
        String[][] list = null;

        Cursor cur = null;

        try {
            SQLiteDatabase readDB = getWritableDatabase();
            // Each result row is {keyhandle, aaid, signcert}, fixed by the indexes below. The
            // query has no ORDER BY, so row order is whatever SQLite returns. The result is null
            // when the table is empty or the query fails.
            cur = readDB.rawQuery(
                    "SELECT  keyhandle, aaid , signcert FROM registerinfotbl",
                    null);
            if (!cur.moveToFirst()) {
                return null;
            }
            int count = cur.getCount();
            list = new String[count][3];
            for (int i = 0; i < count; i++) {
                list[i][0] = RegisterInfoQueries.getKeyHandle(cur);
                list[i][1] = RegisterInfoQueries.getAaid(cur);
                list[i][2] = RegisterInfoQueries.getSignCert(cur);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cur)
                cur.close();
        }
        return list;
    }

    // 등록된 모든 KeyHandle과 AAID를 반환
    public String[][] getAllKeyHandleAndAAID() {

        String[][] list = null;

        Cursor cur = null;

        try {
            SQLiteDatabase readDB = getWritableDatabase();
            // Same traversal as getAllKeyHandleAAIDSignCert without the certificate: one
            // {keyhandle, aaid} pair per registration row, or null when the table is empty or the
            // query fails.
            cur = readDB.rawQuery(
                    "SELECT  keyhandle, aaid FROM registerinfotbl", null);
            if (!cur.moveToFirst()) {
                return null;
            }
            int count = cur.getCount();
            list = new String[count][2];
            for (int i = 0; i < count; i++) {
                list[i][0] = RegisterInfoQueries.getKeyHandle(cur);
                list[i][1] = RegisterInfoQueries.getAaid(cur);
                cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != cur)
                cur.close();
        }
        return list;
    }

    // DB로 부터 keyHandle에 일치하는 Cert를 추출하여 반환하기 위해 사용되는 함수
    public String getSignCertByKeyHandle(String aaid, String appId,
                                         String keyHandle) {

        Cursor cur = null;

        try {

            // If several rows share the aaid, appid and keyhandle, only the first row the cursor
            // returns is used. Unlike getKeyHandle, no count check is made.
            String where = "aaid = ? and appid = ? and keyhandle = ?";
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(keyHandle)};
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            return RegisterInfoQueries.getSignCert(cur);

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

    }

    // DB로 부터 keyId에 일치하는 Cert를 추출하여 반환하기 위해 사용되는 함수
    public String getSignCertByKeyId(String aaid, String appId, String keyId) {

        Cursor cur = null;

        try {

            // Looks up by keyid rather than keyhandle, with the same first-row rule. Returns null
            // when nothing matches or the query fails.
            String where = "aaid = ? and appid = ? and keyid = ?";
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(keyId)};
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            return RegisterInfoQueries.getSignCert(cur);

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

    }

    // AAID와 AppId에 일치하는 KeyId 목록을 반환
    public String[] getKeyIds(String aaid, String appId) {

        Cursor cur = null;

        try {
            // One entry per registration row for the aaid and appId pair, in cursor order, with
            // duplicates kept. Returns null when nothing matches.
            String where = "aaid = ? and appid = ?";
            String[] whereArgs = {String.valueOf(aaid), String.valueOf(appId)};

            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            int count = cur.getCount();
            String[] keyIds = new String[count];

            for (int i = 0; i < count; i++) {
                keyIds[i] = RegisterInfoQueries.getKeyId(cur);
                cur.moveToNext();
            }

            return keyIds;

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }
    }

    // DB로 부터 UVToken을 얻기위해 사용되는 함수
    public byte[] getUVToken() {
        Cursor cur = null;
        byte[] uvToken = null;
        try {
            // Same exactly-one-row rule as getASMConfig and getASMToken; any other row count logs
            // an error and returns null.
            cur = db.query("configtbl", null, null, null, null,
                    null, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();
                uvToken = ConfigQueries.getUvToken(cur);

                return uvToken;
            } else {
                FAuthLog.error(TAG, "getASMConfig : asmconfig 정보가 없음");
            }

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

        return null;
    }

    // DB에 ASMAuthenticator를 삽입하기 위해 사용되는 함수
    public boolean insertASMAuthenticator(ASMAuthenticator authenticator) {

        ContentValues cv = new ContentValues();

        // Every NOT NULL column of authenticatorinfotbl is filled from the object. Boolean getters
        // are mapped to 1 or 0 so that getASMAuthenticator(Cursor) reads them back with its == 1
        // test.
        cv.put("aaid", authenticator.getAAID());
        cv.put("authenticatorindex",
                authenticator.getAuthenticatorIndex());
        cv.put("asmversions", authenticator.getAsmVersions());

        if (authenticator.isUserEnrolled()) {
            cv.put("isuserenrolled", 1);
        } else {
            cv.put("isuserenrolled", 0);
        }

        if (authenticator.isHasSettings()) {
            cv.put("hassettings", 1);
        } else {
            cv.put("hassettings", 0);
        }

        cv.put("assertionscheme",
                authenticator.getAssertionscheme());
        cv.put("authenticationalg",
                authenticator.getAuthenticationAlg());
        cv.put("attestationtypes",
                authenticator.getAttestationTypes());
        cv.put("userverification",
                authenticator.getUserVerification());
        cv.put("keyprotection",
                authenticator.getKeyProtection());
        cv.put("matcherprotection",
                authenticator.getMatcherProtection());
        // getAttachmentHint is already an int. The other short fields go in as Short, and both end up as
        // integers in SQLite.
        cv.put("attachmenthint",
                authenticator.getAttachmentHint());

        if (authenticator.isSecondFactorOnly()) {
            cv.put("issecondfactoronly", 1);
        } else {
            cv.put("issecondfactoronly", 0);
        }

        if (authenticator.isRoamingAuthenticator()) {
            cv.put("isroamingauthenticator", 1);
        } else {
            cv.put("isroamingauthenticator", 0);
        }

        cv.put("supportedextensionids",
                authenticator.getSupportedExtensionIds());
        cv.put("tcdisplay", authenticator.getTCDisplay());
        cv.put("tccontenttype",
                authenticator.getTCContentType());
        cv.put("tcpngs", authenticator.getTCPNGs());
        cv.put("title", authenticator.getTitle());
        cv.put("description",
                authenticator.getDescription());
        cv.put("icon", authenticator.getIcon());

        try {

            // insertOrThrow raises SQLException on a constraint failure, such as a second
            // authenticator with an aaid already present (the primary key) or a null value for a
            // NOT NULL column. The catch turns that into false and leaves the existing row
            // unchanged.
            long count = db.insertOrThrow("authenticatorinfotbl",
                    null, cv);

            if (count != -1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;
    }

    // DB에 ASMRegisterInfo를 삽입하기 위해 사용되는 함수
    public boolean insertRegisterInfo(ASMRegisterInfo info) {

        ContentValues cv = new ContentValues();
        // With foreign keys on, the aaid must already exist in authenticatorinfotbl; inserting a
        // registration for an unknown AAID throws, and the method returns false. So
        // insertASMAuthenticator has to run before any registration for that authenticator.
        cv.put("aaid", info.getAAID());
        cv.put("callerid", info.getCallerId());
        cv.put("personaid", info.getPersonaId());
        cv.put("appid", info.getAppId());
        cv.put("keyhandle", info.getKeyHandle());
        cv.put("keyid", info.getKeyId());
        cv.put("currenttimestamp", info.getCurrentTimeStamp());

        // kmcert is stored only together with signcert. If signCert is null, both columns stay
        // NULL even when a kmCert is present.
        String signCert = info.getSignCert();
        if (signCert != null) {
            cv.put("signcert", signCert);

            String kmCert = info.getKmCert();
            if (kmCert != null) {
                cv.put("kmcert", kmCert);
            }
        }

        try {
            long count = db.insertOrThrow("registerinfotbl", null,
                    cv);

            if (count != -1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;
    }

    // DB 생성 시 사용되는 함수
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when asm.db is first created, inside the transaction SQLiteOpenHelper opens around
        // onCreate. It also runs from onUpgrade, and so from onResetAsmDB, after the tables are
        // dropped.
        FAuthLog.info(TAG, "ASM DB onCreate");

        // make a authenticatorinfotbl
        final String AUTHENTICATOR_INFO_TABLE_CREATE_SQL = "CREATE TABLE authenticatorinfotbl ( aaid TEXT NOT NULL, authenticatorindex SHORT NOT NULL, asmversions TEXT NOT NULL, isuserenrolled INTEGER NOT NULL, hassettings INTEGER NOT NULL, assertionscheme TEXT NOT NULL, authenticationalg SHORT NOT NULL, attestationtypes TEXT NOT NULL, userverification INTEGER NOT NULL, keyprotection SHORT NOT NULL, matcherprotection SHORT NOT NULL, attachmenthint SHORT NOT NULL, issecondfactoronly INTEGER NOT NULL, isroamingauthenticator INTEGER NOT NULL, supportedextensionids TEXT, tcdisplay SHORT NOT NULL, tccontenttype TEXT, tcpngs TEXT, title TEXT, description TEXT, icon TEXT, CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid));";
        // aaid is the primary key, so each authenticator appears once. SHORT is not a built-in
        // SQLite type name, so those columns get NUMERIC affinity and store the short values as
        // integers.
        db.execSQL(AUTHENTICATOR_INFO_TABLE_CREATE_SQL);

        // make a registerinfotbl
        final String REGISTER_INFO_TABLE_CREATE_SQL = "CREATE TABLE registerinfotbl ( aaid TEXT NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatorInfotbl(aaid) ON DELETE CASCADE, callerid TEXT NOT NULL, personaid TEXT NOT NULL, appid TEXT NOT NULL, keyhandle TEXT, keyid TEXT, currenttimestamp INTEGER NOT NULL, signcert TEXT, kmcert TEXT);";
        // registerinfotbl has no primary key, so duplicate rows are possible, which is why several
        // lookups check the row count. ON DELETE CASCADE ties each row to the authenticator with
        // the same aaid.
        db.execSQL(REGISTER_INFO_TABLE_CREATE_SQL);

        // made indexes
        final String REGISTER_INFO_INDEX_SQL = "CREATE INDEX [aaid_idx] ON [registerinfotbl] ([aaid]);";
        // Indexes on aaid and appid, the columns most selections in this class filter on.
        db.execSQL(REGISTER_INFO_INDEX_SQL);
        final String REGISTER_INFO_INDEX_SQL_2 = "CREATE INDEX [appid_idx] ON [registerinfotbl] ([appid]);";
        db.execSQL(REGISTER_INFO_INDEX_SQL_2);

        // insert AsmToken
        final String CONFIG_TABLE_CREATE_SQL = "CREATE TABLE configtbl ( asmtoken BLOB(32), authindex INTEGER DEFAULT 1, uvtoken BLOB);";
        // The config getters return a value only when configtbl has exactly one row, and the
        // updaters report success only then. The statement from ConfigQueries.newAsmTokenInsertSql
        // runs right after the table is created.
        db.execSQL(CONFIG_TABLE_CREATE_SQL);
        db.execSQL(ConfigQueries.newAsmTokenInsertSql());
    }

    // DB 업데이트 시 사용되는 함수
    // 기존 테이블을 삭제하고 다시 생성한다
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not checked: any upgrade discards all authenticators,
        // registrations and config values, then rebuilds the empty schema through onCreate.
        db.execSQL("DROP TABLE IF EXISTS authenticatorinfotbl");
        db.execSQL("DROP TABLE IF EXISTS registerinfotbl");
        db.execSQL("DROP TABLE IF EXISTS configtbl");
        onCreate(db);
    }

    public void setTransactionSuccessful() {

        // Marks the current transaction on the shared connection for commit. It must come after
        // the last write and before endTransaction, and no further database work should run
        // between it and endTransaction.
        db.setTransactionSuccessful();
    }

    // DB의 인증 장치 Index를 갱신시키기 위해 사용되는 함수
    public boolean updateAuthenticatorIndex(String aaid, short index) {
        // Succeeds only when exactly one row changed; because aaid is the primary key, a result of
        // 0 means the AAID is not registered. A null aaid becomes the text "null" through
        // String.valueOf.
        try {
            ContentValues args = new ContentValues();
            String where = "aaid = ?";
            String[] whereArgs = {String.valueOf(aaid)};

            args.put("authenticatorindex", index);
            int result = db.update("authenticatorinfotbl", args, where,
                    whereArgs);

            if (result == 1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    // DB의 AuthIndex를 갱신시키기 위해 사용되는 함수
    public boolean updateNextAuthIndex(short authIndex) {
        try {

            ContentValues args;

            args = new ContentValues();
            args.put("authindex", authIndex);

            // With no selection, the update touches every configtbl row. The result is true only
            // if that was exactly one row, matching the single-row rule of getAuthIndex. For
            // example, storing 4 here makes the next getAuthIndex return 4.
            int result = db.update("configtbl", args, null, null);

            if (result == 1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();

            return false;
        }
    }

    // DB의 UVToken을 갱신시키기 위해 사용되는 함수
    public boolean updateUVToken(byte[] uvToken) {
        try {
            ContentValues args;

            args = new ContentValues();
            args.put("uvtoken", uvToken);

            // Same all-rows update and exactly-one-row success test as updateNextAuthIndex. This
            // one also logs the exception message before printing the stack trace.
            int result = db.update("configtbl", args, null, null);

            if (result == 1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            FAuthLog.debug(TAG, "[ASMDBHelper] updateUVToken fail  " + e.getMessage());
            e.printStackTrace();

            return false;
        }
    }

    // DB에서 모든 SignCert를 조회하기 위해 사용되는 함수
    public String[] getSignCertListAll() {

        Cursor cur = null;

        try {

            // Scans every registration and keeps the first occurrence of each non-null
            // certificate, in cursor order. contains is a linear search, so the work grows with
            // the square of the number of distinct certificates. Rows with A, null, A, B give {A,
            // B}.
            cur = db.query("registerinfotbl", null, null, null,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            ArrayList<String> signCertList = new ArrayList<String>();

            do {
                String signCert = RegisterInfoQueries.getSignCert(cur);

                // 중복을 허용하지 않는다
                if (signCert != null && !signCertList.contains(signCert)) {
                    signCertList.add(signCert);
                }

            } while (cur.moveToNext());

            // Null is returned both for an empty table and for a table where no row yields a
            // certificate.
            if (signCertList.size() == 0) {
                return null;
            }
            String[] list = signCertList
                    .toArray(new String[signCertList.size()]);

            return list;

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (null != cur)
                cur.close();
        }

    }

    // DB에서 SignCert를 조회하기 위해 사용되는 함수
    public String[] getSignCertList(String aaid) {

        Cursor cur = null;

        try {

            String where = "aaid = ?";
            String[] whereArgs = {String.valueOf(aaid)};
            // Unlike getSignCertListAll, duplicates are kept: rows A, A, null for the aaid give
            // {A, A}. Null is returned when no row matches or no matching row yields a
            // certificate.
            cur = db.query("registerinfotbl", null, where, whereArgs,
                    null, null, null);

            if (!cur.moveToFirst()) {
                return null;
            }

            ArrayList<String> signCertList = new ArrayList<String>();

            do {
                String signCert = RegisterInfoQueries.getSignCert(cur);

                if (signCert != null) {
                    signCertList.add(signCert);
                }

            } while (cur.moveToNext());

            String[] list = null;

            if (signCertList.size() > 0) {
                list = signCertList
                        .toArray(new String[signCertList.size()]);
            }

            return list;

        } catch (Exception e) {

            e.printStackTrace();

            return null;

        } finally {
            if (null != cur)
                cur.close();
        }
    }

    // getKFIDODelCert 에서 저장한 AAID 반환
    public String getDeleteAAID() {
        // Only meaningful after getKFIDODelCert returned a positive count. Otherwise the value may
        // be null or left over from an earlier call.
        return deletedAaid;
    }

    // getKFIDODelCert 에서 저장한 KeyId 반환
    public String getDeleteKeyID() {
        return deletedKeyId;
    }

    // AAID와 SignCert에 일치하는 등록 정보의 AAID, KeyId를 저장하고 일치하는 개수를 반환
    public int getKFIDODelCert(String strAAID, String strSignCert) {
        Cursor cur = null;
        int count;

        try {

            // Returns -1 both for no matching row and for a query failure; otherwise it returns
            // the number of matching rows, at least 1. The selection matches aaid exactly, so the
            // stored AAID equals strAAID. The stored pair fits the parameters of
            // kFIDODelASMRegisterInfo(aaid, keyId).
            String where = "aaid = ? and signcert = ?";
            String[] whereArgs = {String.valueOf(strAAID), String.valueOf(strSignCert)};
            cur = db.query("registerinfotbl", null, where, whereArgs, null, null,
                    null);

            if (!cur.moveToFirst()) {
                return -1;
            }
            // DB에 등록 정보가 있는지 여부를 반환
            count = cur.getCount();
            do {

                // 여러 행이 일치하면 마지막 행의 값이 남는다
                deletedAaid = RegisterInfoQueries.getAaid(cur);
                deletedKeyId = RegisterInfoQueries.getKeyId(cur);

            } while (cur.moveToNext());

        } catch (Exception e) {

            e.printStackTrace();

            return -1;

        } finally {
            if (null != cur)
                cur.close();
        }

        return count;
    }

    // AAID와 KeyId를 받아 해당 RegisterInfo를 삭제
    public boolean kFIDODelASMRegisterInfo(String aaid, String keyId) {
        // Same selection as deleteASMRegisterInfoWithaaidAndkeyid. Returns true when no exception
        // occurred, whether or not a row was removed.
        if (aaid == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : AAId가 null임");
            return false;
        }
        if (keyId == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : keyId가 null임");
            return false;
        }

        try {
            String where = "aaid = ? and keyid = ?";
            String[] whereArgs = {aaid, keyId};
            db.delete("registerinfotbl", where, whereArgs);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    // AAID를 받아 해당 RegisterInfo를 모두 삭제
    public boolean kFIDODelASMRegisterInfo(String aaid) {
        // Removes every registration under the AAID but keeps the authenticatorinfotbl row itself;
        // deleteAuthenticator removes both through the cascade.
        if (aaid == null) {
            FAuthLog.error(TAG, "deleteASMRegisterInfo : AAId가 null임");
            return false;
        }
        try {
            String where = "aaid = ?";
            String[] whereArgs = {aaid};
            db.delete("registerinfotbl", where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // DB의 모든 테이블을 삭제한 후 다시 생성한다
    public void onResetAsmDB() throws Exception {
        // Passes version 1 for both arguments, which onUpgrade ignores. The drops and recreates
        // run on the shared connection and are not wrapped in a transaction here, so a caller
        // needing all-or-nothing must begin one first.
        onUpgrade(db, 1, 1);
    }

    // keyhandle 개수 반환
    public int getKeyHandlesCount() {
        int count = 0 ;
        // The SELECT has no WHERE, so this counts every registerinfotbl row, including rows whose
        // keyhandle is NULL. It returns 0 for an empty table and also when the query fails.
        String select_all_sql ="SELECT keyhandle FROM registerinfotbl";
        Cursor cur = null;
        try {
            cur = db.rawQuery(select_all_sql,null);

            if (!cur.moveToFirst()) {
                FAuthLog.debug(TAG,"KeyHandle Count is Zero");
                return 0;
            }

            count = cur.getCount();

            FAuthLog.debug(TAG,"KeyHandle Count "+count);

        } catch (Exception e) {

            e.printStackTrace();
            return 0;

        } finally {
            if (null != cur)
                cur.close();
        }

        return count;

    }

}
