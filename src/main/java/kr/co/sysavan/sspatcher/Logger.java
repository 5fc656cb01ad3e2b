package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used by the web-view screens and the game shell.
 */
public class Logger {
	/**
	 * Each method passes its arguments unchanged to the matching android.util.Log level.
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
