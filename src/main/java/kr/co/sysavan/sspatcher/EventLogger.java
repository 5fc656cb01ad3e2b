package kr.co.sysavan.sspatcher;

/**
 * Logs user actions (e.g. the about screen's "ab_*" tab events) through Logger under the tag "EventLogger".
 */
public class EventLogger {
	public static final String TAG = "EventLogger";

	private static EventLogger instance = null;

	/**
	 * Created on first use; synchronized so that concurrent first calls still share one instance.
	 */
	public static synchronized EventLogger getInstance() {
		if (instance == null) {
			instance = new EventLogger();
		}
		return instance;
	}

	public void logEvent(String action) {
		Logger.info(TAG, action);
	}
}
