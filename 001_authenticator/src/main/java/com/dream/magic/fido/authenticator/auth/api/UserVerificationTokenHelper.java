/*
 * Creates or accepts a user verification token and saves it in the AuthConfig record read through
 * the AuthDBHelper singleton. issueUserVerificationToken generates a fresh value with CryptoHelper
 * and records its creation time in milliseconds. storeUserVerificationToken writes a given value
 * unchanged and leaves the stored creation time as it was. Both return null when the config is
 * missing or the DB update fails.
 */
package com.dream.magic.fido.authenticator.auth.api;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.auth.db.AuthConfig;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;
import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;

public class UserVerificationTokenHelper {

    private static final String TAG = UserVerificationTokenHelper.class.getSimpleName();


    /**
     * 사용자 검증 토큰을 발급하는 메서드
     *
     * @param ctx 컨텍스트
     * @return 사용자 검증토큰값
     */
    public static byte[] issueUserVerificationToken(Context ctx) {

        AuthDBHelper dbHandler = AuthDBHelper.getInstance(ctx);
        AuthConfig config = dbHandler.getAuthConfig();
        if (config == null) {
            FAuthLog.error(TAG, "authConfig가 null임");
            // Only this missing-config path calls endTransaction on the helper before returning.
            dbHandler.endTransaction();
            return null;
        }
        byte[] tokenValue;
        try {
            tokenValue = CryptoHelper.generateUserVerificationToken();
        } catch (AuthException e) {
            FAuthLog.error(TAG, "사용자 검증 토큰 생성에 실패함");
            return null;
        }
        // The creation time and the token are set on the same config object so that one update
        // writes both together.
        config.setTokenCreationTime(System.currentTimeMillis());
        config.setTokenValue(tokenValue);

        // If the update fails, the new token is dropped and null is returned, so callers never
        // receive a token that is not in the DB.
        boolean update = dbHandler.updateAuthConfig(config);
        if (!update) {
            FAuthLog.error(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
            return null;
        }
        return tokenValue;
    }

    /**
     * 전달받은 사용자 검증 토큰값을 DB에 저장하는 메서드
     *
     * @param ctx             컨텍스트
     * @param inputTokenValue 전달받은 사용자 검증 토큰값
     * @return 저장한 사용자 검증 토큰값
     */
    public static byte[] storeUserVerificationToken(Context ctx, byte[] inputTokenValue) {

        AuthDBHelper dbHandler = AuthDBHelper.getInstance(ctx);
        AuthConfig config = dbHandler.getAuthConfig();
        if (config == null) {
            FAuthLog.error(TAG, "authConfig가 null임");
            dbHandler.endTransaction();
            return null;
        }
        // No null or length check is made, so whatever the caller passes is stored as the token.
        config.setTokenValue(inputTokenValue);

        boolean update = dbHandler.updateAuthConfig(config);
        if (!update) {
            FAuthLog.error(TAG, "생성된 사용자 검증 토큰을 DB에 저장하는데 실패함");
            return null;
        }
        // Returns the caller's own array reference, not a copy.
        return inputTokenValue;
    }
}
