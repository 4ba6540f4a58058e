/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package cn.alrilia.log;

import android.util.Log;

public class Logger {
	private static final String TAG = "alrilia";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}
}
