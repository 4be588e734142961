/*
 * Thin static wrappers over android.util.Log; String.valueOf turns a null message into the text
 * "null" before it is logged.
 */
package org.velreren.android.corejar.debug;

import android.util.Log;

/**
 * 日志工具类，统一输出到 logcat
 */
public class DebugLog {

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
