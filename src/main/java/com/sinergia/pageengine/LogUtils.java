package com.sinergia.pageengine;

import android.util.Log;

/**
 * Debug logging used by the engine and the app.
 */
public class LogUtils {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
