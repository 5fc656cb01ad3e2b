/*
 * Bridges native code and a camera preview. The static methods store the placeholder view, the
 * camera rect and the facing, then post start, switch, capture and end work to the main-looper
 * handler gHandler. Results go back to native code as Runnables queued on mQueueMessage. The task
 * classes share state with this class through its static fields. Call setPlaceHolder first, then
 * initCamera, startCamera, capture and endCamera. registerToPhotoAlbum copies a file into DCIM,
 * and ScanCompletedListener reports the outcome.
 */
package kr.co.sysavan.anicommon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.FileUtil;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class CameraProxy
{

    private CameraProxy()
    {
    }

    public static final native void nativeNotifyOnCameraProxyState(int i);

    public static final native void nativeNotifyOnCameraProxyCaptureComplete(
        String str, boolean z, String str2);

    public static final native void nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(
        String str, int i);

    /**
     * Queues the native state callback on mQueueMessage; if no queue has been set, the state is
     * dropped.
     */
    public static final void notifyCameraProxyState(final int state)
    {
        CommonGLQueueMessage queueMessage = mQueueMessage;
        if(queueMessage != null)
        {
            queueMessage.run(new Runnable()
            {

                public final void run()
                {
                    CameraProxy.nativeNotifyOnCameraProxyState(state);
                }
            });
        }
    }

    public static final void setQueueMessage(CommonGLQueueMessage queueMessage)
    {
        mQueueMessage = queueMessage;
    }

    /**
     * Must run before initCamera and startCamera, because until then mPlaceHolder yields null and
     * both do nothing. The view is held weakly, and its application context is kept for the media
     * scanner.
     */
    public static final void setPlaceHolder(ViewGroup vg)
    {
        Intrinsics.checkNotNullParameter(vg, "vg");
        mPlaceHolder = new WeakReference<>(vg);
        gAppContext = vg.getContext().getApplicationContext();
    }

    /**
     * The arguments are fractions of the placeholder size, converted to pixels. For example,
     * x=0.1, y=0.2, width=0.5, height=0.5 on a 1000x2000 view gives the rect (100, 400, 600,
     * 1400). The stored values are read by the next StartCameraTask.
     */
    public static final void initCamera(float x, float y, float width, float height, boolean frontFace)
    {
        ViewGroup placeHolder = mPlaceHolder.get();
        if(placeHolder != null)
        {
            gCameraRect = new RectF(x * placeHolder.getWidth(), y * placeHolder.getHeight(), (x + width) * placeHolder.getWidth(), (y + height) * placeHolder.getHeight());
            gStartFaceCameraStart = frontFace;
        }
    }

    public static final void relayOnPause()
    {
        CameraHelper cameraHelper = mCameraHelper;
        if(cameraHelper != null)
            cameraHelper.relayOnPause();
    }

    /**
     * Does nothing when no session is active; otherwise it sets the translucent surface format, as
     * StartCameraTask does, before resuming the helper.
     */
    public static final void relayOnResume()
    {
        CameraHelper cameraHelper = mCameraHelper;
        if(cameraHelper != null)
        {
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            cameraHelper.relayOnResume();
        }
    }

    /**
     * Start, switch, capture and end all post to the same main-looper handler, so they run in the
     * order they are called.
     */
    public static final void startCamera()
    {
        gHandler.post(StartCameraTask.INSTANCE);
    }

    public static final void switchFace()
    {
        gHandler.post(SwitchFaceTask.INSTANCE);
    }

    public static final void capture(final String jpgFileName)
    {
        Intrinsics.checkNotNullParameter(jpgFileName, "jpgFileName");
        gHandler.post(new Runnable()
        {

            // The helper is read when the task runs, not when capture is called, so a capture
            // posted after endCamera finds null and is dropped.
            public final void run()
            {
                CameraHelper cameraHelper = mCameraHelper;
                if(cameraHelper != null)
                    cameraHelper.capture(jpgFileName);
            }

        });
    }

    public static final void endCamera()
    {
        gHandler.post(EndCameraTask.INSTANCE);
    }

    // Copies the file into a DCIM subfolder under a timestamped name and asks the media scanner to index it.
    public static final void registerToPhotoAlbum(final String path, String folderName)
    {
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(folderName, "folderName");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName);
        folder.mkdirs();
        File srcFile = new File(path);
        // The millisecond prefix keeps repeated copies of one file apart; for example, shot.jpg
        // becomes 12345_shot.jpg.
        final File destFile = new File(folder, System.currentTimeMillis() + "_" + srcFile.getName());
        // The copy runs on the caller's thread and only the scan is posted to gHandler.
        // ScanCompletedListener then reports the result using the destination path.
        if(FileUtil.copyFile(destFile, srcFile))
        {
            gHandler.post(new Runnable()
            {

                public final void run()
                {
                    MediaScannerConnection.scanFile(gAppContext, new String[] {
                        destFile.getAbsolutePath()
                    }, null, ScanCompletedListener.INSTANCE);
                }

            });
        } else
        {
            // If the copy fails, native code gets ERROR_UNKNOWN with the source path, provided a
            // queue is set.
            CommonGLQueueMessage queueMessage = mQueueMessage;
            if(queueMessage != null)
            {
                queueMessage.run(new Runnable()
                {

                    public final void run()
                    {
                        nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(path, CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN);
                    }

                });
            }
        }
    }

    public static final String TAG = "CameraProxy";
    public static final CameraProxy INSTANCE = new CameraProxy();
    /**
     * Starts with an empty referent, so get() returns null until setPlaceHolder runs.
     */
    static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<>(null);
    /**
     * Non-null only between a StartCameraTask run and the next EndCameraTask run.
     */
    static CameraHelper mCameraHelper;
    public static Context gAppContext;
    public static RectF gCameraRect;
    public static boolean gStartFaceCameraStart;
    public static Handler gHandler = new Handler(Looper.getMainLooper());
    static CommonGLQueueMessage mQueueMessage;
    public static final int CAMERAPROXY_STATE_NONE = 1;
    public static final int CAMERAPROXY_STATE_WAITING_START = 2;
    public static final int CAMERAPROXY_STATE_READY = 3;
    public static final int CAMERAPROXY_STATE_WAITING_CAPTURE = 4;
    public static final int CAMERAPROXY_STATE_SHUTTERED = 5;
    public static final int CAMERAPROXY_STATE_ERROR_IOS_PERMISSION_DENIED = 6;
    public static final int CAMERAPROXY_STATE_ERROR_UNKNOWN = 7;
    public static final int CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED = 8;
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_SUCCESS = 0;
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_ACCESS_DENIED_IOS = 1;
    public static final int CAMERAPROXY_REGISTERPHOTOALBUM_RESULT_ERROR_UNKNOWN = 2;
}
