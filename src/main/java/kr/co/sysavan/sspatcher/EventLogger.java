package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Logs user actions (e.g. the about screen's "ab_*" tab events) under the tag "EventLogger".
 */
public class EventLogger {
	public static final String TAG = "EventLogger";

	private static EventLogger instance = null;

	public static synchronized EventLogger getInstance() {
		if (instance == null) {
			instance = new EventLogger();
		}
		return instance;
	}

	public void logEvent(String action) {
		Log.i(TAG, action);
	}
}
