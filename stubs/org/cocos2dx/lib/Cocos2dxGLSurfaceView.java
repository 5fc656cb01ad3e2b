/*
 * STAND-IN for the cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib). No renderer is
 * set, so there is no GL render thread: queued events run in order on one worker thread named
 * "GLThread" in its place. The static setFormat* switch the current view's surface format, as the
 * engine does when a video or camera layer must show through.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sInstance;
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLThread.execute(r);
    }

    public static void setFormatTranslucent() {
        if (sInstance != null) {
            sInstance.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    public static void setFormatOpaque() {
        if (sInstance != null) {
            sInstance.getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }
}
