/*
 * Gates calls to android.util.Log with a static level: debug prints only while the level is 2 or
 * less, info while it is 3 or less, and errors always print; error(msg) uses the tag from setTag.
 */
package com.rd.sc.base.utils;

import android.util.Log;

public class Logger {
	private static int level = 1;
	private static String tag;

	public static void setLevel(int level) {
		Logger.level = level;
	}

	public static void setTag(String tag) {
		Logger.tag = tag;
	}

	public static void debug(String tag, String msg) {
		if (Logger.level <= 2) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (Logger.level <= 3) {
			Log.i(tag, msg);
		}
	}

	public static void errorWithTag(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String msg) {
		Log.e(tag, msg);
	}
}
