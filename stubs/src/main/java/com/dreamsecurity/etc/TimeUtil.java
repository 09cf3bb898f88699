// Stand-in for the maker's timing logger (com.dreamsecurity.etc.TimeUtil), written from its
// callers in 001, 002 and 003: logs the time since the last timeStart. Never throws.
package com.dreamsecurity.etc;

import android.os.SystemClock;
import android.util.Log;

public final class TimeUtil {

	private static final String TAG = "TimeUtil";
	// Start and end labels often differ, so an end measures from the most recent start.
	private static long lastStart = 0;

	public static synchronized void timeStart(String label) {
		lastStart = SystemClock.elapsedRealtime();
		Log.d(TAG, "start " + label);
	}

	public static void timeEnd(String label) {
		timeEnd(label, false);
	}

	public static synchronized void timeEnd(String label, boolean userEvent) {
		String elapsed = lastStart == 0 ? "" : " : " + (SystemClock.elapsedRealtime() - lastStart) + " ms";
		Log.d(TAG, (userEvent ? "user event end " : "end ") + label + elapsed);
	}
}
