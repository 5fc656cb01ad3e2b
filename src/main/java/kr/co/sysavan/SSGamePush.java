package kr.co.sysavan;

import android.app.Application;

/** Push notifications of the native game and the launcher badge count. */
public final class SSGamePush {
    private static Application application;
    private static int badgeCnt;

    private SSGamePush() {
    }

    public static void setApplication(Application application) {
        SSGamePush.application = application;
    }

    public static void setBadgeCnt(int badgeCnt) {
        SSGamePush.badgeCnt = badgeCnt;
    }
}
