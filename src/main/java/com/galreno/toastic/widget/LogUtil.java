package com.galreno.toastic.widget;

import android.util.Log;

import com.galreno.config.BuildFlags;

/**
 * The app's log: every message goes to logcat under its tag while BuildFlags.DEBUG is on.
 */
public final class LogUtil {

	private LogUtil() {
	}

	public static void info(String tag, String msg) {
		if (BuildFlags.DEBUG)
			Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		if (BuildFlags.DEBUG)
			Log.e(tag, String.valueOf(msg));
	}

	public static void debugLog(String tag, String msg) {
		if (BuildFlags.DEBUG)
			Log.d(tag, String.valueOf(msg));
	}

	public static void verbose(String tag, String msg) {
		if (BuildFlags.DEBUG)
			Log.v(tag, String.valueOf(msg));
	}
}
