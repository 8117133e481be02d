package com.samsung.sdraw;

import android.util.Log;

/**
 * Log output of the drawing library.
 */
class DebugLog {
    private static final String TAG = "SDraw";

    static void log(String message) {
        Log.d(TAG, message);
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    static void print(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
