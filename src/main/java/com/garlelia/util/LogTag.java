/*
 * Thin wrappers over android.util.Log that put every message under the "CkSdk" tag, so one logcat
 * filter shows all SDK output.
 */
package com.garlelia.util;

import android.util.Log;

/**
 * One log tag for the whole SDK.
 */
public class LogTag {
	public static final String TAG = "CkSdk";

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Formats with String.format before logging, so a pattern that does not match its arguments
	 * throws here.
	 */
	public static void debug(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
