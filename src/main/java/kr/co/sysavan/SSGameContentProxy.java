package kr.co.sysavan;

import android.app.Application;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** Content access for the native game. */
public final class SSGameContentProxy {
    private static Application application;
    private static CommonGLQueueMessage queueMessage;

    private SSGameContentProxy() {
    }

    public static void setApplication(Application application) {
        SSGameContentProxy.application = application;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameContentProxy.queueMessage = queueMessage;
    }
}
