package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** Resource patch download for the native game. */
public final class SSGamePatcher {
    private static Activity activity;
    private static Application application;
    private static CommonGLQueueMessage queueMessage;

    private SSGamePatcher() {
    }

    public static void setActivity(Activity activity) {
        SSGamePatcher.activity = activity;
    }

    public static void setApplication(Application application) {
        SSGamePatcher.application = application;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGamePatcher.queueMessage = queueMessage;
    }
}
