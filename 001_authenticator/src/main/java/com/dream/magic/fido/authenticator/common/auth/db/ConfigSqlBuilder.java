package com.dream.magic.fido.authenticator.common.auth.db;

import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.util.ByteHelper;

/**
  * db에 저장하기 위해 사용되는 문자열을 반환하는 클래스
 */
public final class ConfigSqlBuilder {

    // INSERT config sql문에서 사용할 default password
    private static final String DEFAULT_PASSWORD_STRING = "1234";


    // config를 저장하기 위해서 사용하는 insert sql문 리턴
    public static String buildInsertSql() {
        //default string에 대한 비밀번호 해시값 획득
        byte[] hashArray;
        try {
            hashArray = CryptoHelper.hashWithSHA256(DEFAULT_PASSWORD_STRING.getBytes());
        } catch (AuthException e) {
            // Callers get null instead of an SQL string when hashing fails and must check for it
            // before executing.
            return null;
        }
        //hash값을 스트링으로 변환
        String hashString = ByteHelper.byteArrayToHexString(hashArray);
        // The digest goes in as an SQLite hex blob literal x'...', so passcode stores the raw
        // digest bytes.
        String insertSQL = "INSERT INTO configtble (userverify, tokenlifetime, passcode) " +
                "VALUES (1, 0, x'" + hashString + "');";
        return insertSQL;
    }


}
