/*
 * Handles switchFace on gHandler by telling the current helper to switch camera; it does nothing
 * when no session exists.
 */
package kr.co.sysavan.anicommon;

final class SwitchFaceTask implements Runnable
{
    SwitchFaceTask() {}

    public static final SwitchFaceTask INSTANCE = new SwitchFaceTask();

    public final void run()
{
    CameraHelper cameraHelper = CameraProxy.mCameraHelper;
    if (cameraHelper != null) {
        cameraHelper.switchCamera();
    }
}
}
