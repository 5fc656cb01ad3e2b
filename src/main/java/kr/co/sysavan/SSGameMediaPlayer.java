package kr.co.sysavan;

import android.app.Activity;
import android.view.View;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

/** Media views of the native game, attached under the layout parent. */
public final class SSGameMediaPlayer {
    private static Activity activity;
    private static View layoutParent;
    private static CommonGLQueueMessage queueMessage;

    private SSGameMediaPlayer() {
    }

    public static void setActivity(Activity activity) {
        SSGameMediaPlayer.activity = activity;
    }

    public static void setLayoutParent(View layoutParent) {
        SSGameMediaPlayer.layoutParent = layoutParent;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameMediaPlayer.queueMessage = queueMessage;
    }
}
