/*
 * Completes registerToPhotoAlbum: when a media scan finishes, it queues the native album-complete
 * callback with the scanned path on mQueueMessage. One shared instance serves every scan.
 */
package kr.co.sysavan.anicommon;

import android.media.MediaScannerConnection;
import android.net.Uri;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

final class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

    ScanCompletedListener() {
    }

    public static final ScanCompletedListener INSTANCE = new ScanCompletedListener();

    public final void onScanCompleted(final String path, Uri uri) {
        // A null uri counts as failure and maps to ERROR_UNKNOWN (2); any uri maps to SUCCESS (0).
        final boolean success = uri != null;
        final CommonGLQueueMessage queueMessage = CameraProxy.mQueueMessage;
        if (queueMessage != null) {
            queueMessage.run(new Runnable() {

                public final void run() {
                    CameraProxy.nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path, success
                            ? CameraProxy.CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS
                            : CameraProxy.CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                }
            });
        }
    }
}
