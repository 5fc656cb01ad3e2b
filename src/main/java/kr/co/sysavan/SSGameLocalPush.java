package kr.co.sysavan;

import android.app.Application;

/** Local (scheduled) notifications for the native game. */
public final class SSGameLocalPush {
    private static Application application;

    private SSGameLocalPush() {
    }

    public static void setApplication(Application application) {
        SSGameLocalPush.application = application;
    }
}
