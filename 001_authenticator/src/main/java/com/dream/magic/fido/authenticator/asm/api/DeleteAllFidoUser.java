/*
 * Clears stored FIDO users by resetting the ASM database, then the authenticator database, turning
 * either failure into an Exception whose message names the helper that failed.
 */
package com.dream.magic.fido.authenticator.asm.api;

import android.content.Context;

import com.dream.magic.fido.authenticator.common.asm.db.ASMDBHelper;
import com.dream.magic.fido.authenticator.common.auth.db.AuthDBHelper;

public class DeleteAllFidoUser {

	/** Resets both the ASM and the authenticator databases */
	public void deleteAllUser(Context mContext) throws Exception {
		ASMDBHelper asmDbHelper = ASMDBHelper.getInstance(mContext);
		try {
			asmDbHelper.onResetAsmDB();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("ASMDBHelper Drop, Create Table Error");
		}

		// Reached only after the ASM reset succeeds, because a failure there throws first.
		AuthDBHelper authDbHelper = AuthDBHelper.getInstance(mContext);
		try {
			authDbHelper.onResetAuthDB();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("AuthDBHelper Drop, Create Table Error");
		}
	}
}
