/*
 * Relays string key/message pairs in both directions between the Java host and native code.
 * sendMessageToClient queues the native send on queueMessage. onMessageFromClient posts the
 * listener call to gHandler. A message is dropped without error if the queue or the listener is
 * unset when it is needed.
 */
package kr.co.sysavan.anicommon;

import kotlin.jvm.internal.Intrinsics;

import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public final class HostClientProxy {
    public static final HostClientProxy INSTANCE = new HostClientProxy();
    private static OnMessageFromClientListener clientListener;
    /**
     * Defaults to the main looper; setGHandler can replace it, and the listener then runs on that
     * handler's thread.
     */
    private static Handler gHandler = new Handler(Looper.getMainLooper());
    private static CommonGLQueueMessage queueMessage;

    public interface OnMessageFromClientListener {
        void onMessageFromClient(String key, String msg);
    }

    private HostClientProxy() {
    }

    private final native void nativeSendMessageToClient(String key, String msg);

    /**
     * The listener is read when the posted task runs, so a listener set between posting and
     * running receives the message, and a message arriving before any setListener call is lost.
     */
    private static final void onMessageFromClient(final String key, final String msg) {
        gHandler.post(new Runnable() {

            public final void run() {
                OnMessageFromClientListener listener = HostClientProxy.clientListener;
                if (listener != null) {
                    listener.onMessageFromClient(key, msg);
                }
            }
        });
    }

    public final Handler getGHandler() {
        return gHandler;
    }

    public final void setGHandler(Handler handler) {
        Intrinsics.checkNotNullParameter(handler, "<set-?>");
        gHandler = handler;
    }

    public final void setQueueMessage(CommonGLQueueMessage glQueue) {
        Intrinsics.checkNotNullParameter(glQueue, "glQueue");
        queueMessage = glQueue;
    }

    public final void setListener(OnMessageFromClientListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        clientListener = listener;
    }

    /**
     * The queue is read once at call time, so if setQueueMessage has not been called yet, the
     * message is discarded.
     */
    public static final void sendMessageToClient(final String key, final String msg) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(msg, "msg");
        CommonGLQueueMessage glQueue = queueMessage;
        if (glQueue != null) {
            glQueue.run(new Runnable() {

                public final void run() {
                    HostClientProxy.INSTANCE.nativeSendMessageToClient(key, msg);
                }
            });
        }
    }
}
