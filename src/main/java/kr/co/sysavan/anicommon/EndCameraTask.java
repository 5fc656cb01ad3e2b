/*
 * Ends a camera session on gHandler. It restores the opaque surface format, stops and releases any
 * helper, and empties the placeholder.
 */
package kr.co.sysavan.anicommon;

import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

final class EndCameraTask implements Runnable
{
    EndCameraTask() {}

    public static final EndCameraTask INSTANCE = new EndCameraTask();

    public final void run()
{
    Cocos2dxGLSurfaceView.setFormatOpaque();
    CameraHelper cameraHelper = CameraProxy.mCameraHelper;
    if (cameraHelper != null) {
        cameraHelper.stopCamera();
        cameraHelper.release();
    }
    // Clearing the field lets a later StartCameraTask pass its check instead of throwing.
    CameraProxy.mCameraHelper = null;
    ViewGroup placeHolder = CameraProxy.mPlaceHolder.get();
    if (placeHolder != null) {
        placeHolder.removeAllViews();
    }
}
}
