package com.dream.magic.fido.client;

import com.dream.magic.fido.authenticator.common.auth.utility.FAuthLog;

/**
 * The client's log calls, handed on to the SDK logger FAuthLog (debug level).
 */
public final class AppLog {

	public static void log(String tag, String msg) {
		FAuthLog.debug(tag, msg);
	}

	public static void debug(String tag, String msg) {
		FAuthLog.debug(tag, msg);
	}

	public static void d(String tag, String msg) {
		FAuthLog.debug(tag, msg);
	}
}
