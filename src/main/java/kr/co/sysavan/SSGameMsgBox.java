package kr.co.sysavan;

import android.app.Activity;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** Message boxes requested by the native game. */
public final class SSGameMsgBox {
    private static Activity activity;
    private static CommonGLQueueMessage queueMessage;

    private SSGameMsgBox() {
    }

    public static void setActivity(Activity activity) {
        SSGameMsgBox.activity = activity;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameMsgBox.queueMessage = queueMessage;
    }
}
