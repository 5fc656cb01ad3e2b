/*
 * Holds one capture result and, when run, passes jpgFileName, success and savedPath to the native
 * capture-complete callback; StartCameraTask queues it on mQueueMessage.
 */
package kr.co.sysavan.anicommon;

final class CaptureCompleteNotifier implements Runnable
{

    final  String jpgFileName;

    final boolean success;
    final String savedPath;

    CaptureCompleteNotifier(String jpgFileName, boolean success, String savedPath) {
        this.jpgFileName = jpgFileName;
        this.success = success;
        this.savedPath = savedPath;
    }

    public final void run()
{
    CameraProxy.nativeNotifyOnCameraProxyCaptureComplete(this.jpgFileName, this.success, this.savedPath);
}
}
