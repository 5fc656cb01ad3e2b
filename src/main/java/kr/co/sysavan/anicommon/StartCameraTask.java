/*
 * Starts a camera session on gHandler. It switches the GL surface to translucent, creates and
 * initialises a CameraHelper in the placeholder with the rect and facing from initCamera, then
 * resumes it. Capture results come back through the listener and are queued to native code.
 */
package kr.co.sysavan.anicommon;

import kotlin.jvm.internal.Intrinsics;

import android.view.ViewGroup;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

final class StartCameraTask implements Runnable
{
    StartCameraTask() {}

    public static final StartCameraTask INSTANCE = new StartCameraTask();

    public final void run()
{
    Cocos2dxGLSurfaceView.setFormatTranslucent();
    ViewGroup placeHolder = CameraProxy.mPlaceHolder.get();
    if (placeHolder != null) {
        // At most one session may exist: calling startCamera twice without endCamera throws
        // IllegalStateException on the handler thread.
        if (CameraProxy.mCameraHelper != null) {
            throw new IllegalStateException("Check failed.");
        }
        CameraProxy.mCameraHelper = new CameraHelper();
        // gCameraRect is still null here if initCamera never ran.
        CameraProxy.mCameraHelper.init(placeHolder, CameraProxy.gCameraRect, CameraProxy.gStartFaceCameraStart, new CameraHelper.OnCameraHelperListener() {

            public void onCaptureComplete(String jpgFileName, boolean success, String savedPath) {
                Intrinsics.checkNotNullParameter(jpgFileName, "jpgFileName");
                CommonGLQueueMessage queueMessage = CameraProxy.mQueueMessage;
                if (queueMessage != null) {
                    // If no queue is set, the capture result is dropped.
                    queueMessage.run(new CaptureCompleteNotifier(jpgFileName, success, savedPath));
                }
            }
        });
        CameraProxy.mCameraHelper.relayOnResume();
    }
}
}
