package com.dream.magic.fido.rpsdk.util;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;

/**
 * The SDK's log calls, handed on to the authenticator's FAuthLog.
 */
public final class FidoLogger {

	public static void log(String tag, String msg) {
		FAuthLog.debug(tag, msg);
	}

	public static void debug(String tag, String msg) {
		FAuthLog.debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		FAuthLog.error(tag, msg);
	}
}
