/*
 * Stand-in for the maker's helper library (com.rd.lib.utils.LogUtil): writes to android.util.Log.
 * Errors always print; info prints only while debug is enabled.
 */
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";
    private static boolean debug = true;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
