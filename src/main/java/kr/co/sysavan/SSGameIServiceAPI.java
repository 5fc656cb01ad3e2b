package kr.co.sysavan;

import android.app.Activity;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** Service and web API calls for the native game. */
public final class SSGameIServiceAPI {
    private static Activity activity;
    private static CommonGLQueueMessage queueMessage;

    private SSGameIServiceAPI() {
    }

    public static void setActivity(Activity activity) {
        SSGameIServiceAPI.activity = activity;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameIServiceAPI.queueMessage = queueMessage;
    }
}
