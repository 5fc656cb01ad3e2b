package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

/** Miscellaneous utilities for the native game. */
public final class SSGameUtils {
    private static Application application;
    private static Activity activity;

    private SSGameUtils() {
    }

    public static void setApplication(Application application) {
        SSGameUtils.application = application;
    }

    public static void setActivity(Activity activity) {
        SSGameUtils.activity = activity;
    }
}
