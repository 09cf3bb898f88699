/*
 * Filters log calls against a fixed threshold and prints through android.util.Log, appending the
 * calling method, file and line.
 */
package com.dream.magic.fido.authenticator.common.auth.utility;

import android.util.Log;

public final class FAuthLog {
	
	/**
	 * Lower Android constants mean more detail; at ERROR only error passes the threshold, and
	 * printLog writes only when the level equals DEBUG, so with this value nothing is printed.
	 */
	private static int logLevel = Log.ERROR;
	
	public static void debug(String tag, String msg) {
		if (logLevel <= Log.DEBUG)
			printLog(Log.DEBUG, tag, "[FAuth] " + msg);
	}
	
	public static void info(String tag, String msg) {
		if (logLevel <= Log.INFO)
			printLog(Log.INFO, tag, "[FAuth] " + msg);
	}
	
	public static void error(String tag, String msg) {
		if (logLevel <= Log.ERROR)
			printLog(Log.ERROR, tag, "[FAuth] " + msg);
	}
	
	private static void printLog(int logType, String tag, String msg) {
		String interfaceTag = "FIDOLog " + tag;
		if (logLevel == Log.DEBUG) {
			// Frame 4 skips the stack lookup frames, printLog and the public wrapper, naming the
			// code that called debug, info or error; reaching printLog from another depth would
			// report the wrong site.
			String formatMsg = "[" + Thread.currentThread().getStackTrace()[4].getMethodName() + "()] :: " + msg 
					+ " (" + Thread.currentThread().getStackTrace()[4].getFileName() 
					+ ":" + Thread.currentThread().getStackTrace()[4].getLineNumber() + ")";
			Log.println(logType, interfaceTag, formatMsg);
		}

	}
	
}
