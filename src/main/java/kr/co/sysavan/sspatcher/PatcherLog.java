package kr.co.sysavan.sspatcher;

import android.util.Log;

/** Log output of the patcher and the game shell. */
public final class PatcherLog {
    private PatcherLog() {
    }

    /** Logs an error with its stack trace. */
    public static void logError(String tag, String msg, Throwable e) {
        // Passes tag, message and throwable unchanged to Log.e at error priority.
        Log.e(tag, msg, e);
    }
}
