/*
 * A thin wrapper over android.util.Log that tags every message "MAL". Each level is gated by a
 * compile-time flag, all now true, so setting a flag to false silences that level.
 */
package com.sec.android.mal.utils;

import android.util.Log;

public class Logger {
	public static final boolean ERROR = true;
	public static final boolean INFO = true;
	public static final boolean WARNING = true;
	public static final boolean DEBUG = true;

	private static final String TAG = "MAL";
	
	public static void d(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

	public static void i(String msg) {
		if (INFO)
			Log.i(TAG, msg);
	}

	public static void w(String msg) {
		if (WARNING)
			Log.w(TAG, msg);
	}
	
	public static void e(String msg) {
		if (ERROR)
			Log.e(TAG, msg);
	}
}
