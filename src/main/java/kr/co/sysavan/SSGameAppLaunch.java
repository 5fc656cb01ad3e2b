package kr.co.sysavan;

import android.app.Application;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** App-launch information for the native game. */
public final class SSGameAppLaunch {
    private static Application application;
    private static CommonGLQueueMessage queueMessage;

    private SSGameAppLaunch() {
    }

    public static void setApplication(Application application) {
        SSGameAppLaunch.application = application;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameAppLaunch.queueMessage = queueMessage;
    }
}
