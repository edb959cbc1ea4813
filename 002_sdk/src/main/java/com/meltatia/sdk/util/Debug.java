/*
 * Writes a debug message to the Android log under one fixed tag.
 */
package com.meltatia.sdk.util;

import android.util.Log;

public class Debug {
	private static final String TAG = "SDK";

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
