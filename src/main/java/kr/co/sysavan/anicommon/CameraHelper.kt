/*
 * Drives the legacy android.hardware.Camera inside a given ViewGroup. init picks a camera and a
 * temp folder, startCamera opens the camera and orients its preview, and every state change is
 * reported through CameraProxy. While previewing, a polled runnable restarts the camera when the
 * display rotation changes. capture moves to TakingPicture and calls takePicture, and the JPEG
 * bytes then pass from PictureTakenCallback to PictureSaveTask. That task crops, rotates and saves
 * the image in the background, shows the frame, stops the camera and reports the path to the
 * listener. init must run before startCamera, and mCurrentState gates every preview-only call.
 */
package kr.co.sysavan.anicommon

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Camera
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class CameraHelper {

    companion object {
        const val TAG = "CameraHelper"

        /**
         * Compresses at quality 85, as PNG when the name ends in "png" and as JPEG otherwise. It
         * returns true only when compress returned true and the stream then closed without error.
         * On any other outcome it deletes the partly written file.
         */
        private fun saveBitmapFile(bitmap: Bitmap?, fileName: String) : Boolean {
            Log.d(TAG, "saveBitmapFile :$fileName")
            var saved = false
            var os: OutputStream? = null
            try {
                os = try {
                    BufferedOutputStream(FileOutputStream(fileName))
                } catch (e: Exception) {
                    Log.e(TAG, "", e)
                    null
                }
                var failed = false
                if (os != null) {
                    try {
                        failed = bitmap?.compress(if (fileName.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, os) == false
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                        failed = true
                    }
                    if (failed) {
                        try {
                            os.close()
                        } catch (ee: IOException) {
                            // nothing
                        }
                    } else {
                        try {
                            os.close()
                            saved = true
                        } catch (e: IOException) {
                            // nothing.
                        }

                    }
                }
            } finally {
                if (os != null) {
                    try {
                        os.close()
                    } catch (ee: IOException) {
                        // nothing
                    }

                }
            }
            Log.d(TAG, "saveBitmapFile finish")
            if (!saved) {
                File(fileName).delete()
            }
            return saved
        }
    }


    private var mPreview: CameraPreviewView? = null
    private var mSurfacePlaceHolder: ViewGroup? = null
    private var mNumberOfCameras: Int = 0
    private var mCurrentCameraId: Int = 0
    /**
     * Display rotation (a Surface.ROTATION_* value) recorded by the last setRotation. It starts at
     * -1 so it matches no real rotation.
     */
    private var mCameraRotation = -1
    private var mCurrentState: State = State.Previewing
    private var mCamera: Camera? = null
    private var mCurrentCameraInfo: android.hardware.Camera.CameraInfo? = null
    private var mLocalFolder: File? = null
    var mWaitDlg: ProgressDialog? = null
    private var mRtCamera: RectF? = null
    private var mCameraHelperListener: OnCameraHelperListener? = null
    /**
     * Clockwise degrees last passed to setDisplayOrientation. PictureSaveTask reads it to swap
     * dimensions and rotate the still.
     */
    private var mDisplayOrientation = 0

    /**
     * Polls every 300 ms, on CameraProxy.gHandler, only while previewing with an open camera. When
     * the rotation differs from the recorded one it restarts the camera, and startCamera posts it
     * again. If the state leaves Previewing or the camera closes, it stops re-posting itself.
     */
    private val mCheckRotation = object : Runnable {
        override fun run() {
            if (mCurrentState == CameraHelper.State.Previewing && mCamera != null) {
                val windowManager = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay
                if (display.rotation != mCameraRotation) {
                    stopCamera()
                    startCamera()
                } else {
                    CameraProxy.gHandler.postDelayed(this, 300)
                }
            }
        }
    }

    /**
     * Takes the first camera whose facing matches frontCamera and falls back to id 0 when none
     * matches. rtCamera is copied, so later changes to the caller's rect have no effect.
     */
    fun init(vg: ViewGroup, rtCamera: RectF?, frontCamera: Boolean, listener: OnCameraHelperListener) {
        mSurfacePlaceHolder = vg
        mCameraHelperListener = listener
        mRtCamera = RectF(rtCamera)
        mNumberOfCameras = Camera.getNumberOfCameras()

        mCurrentCameraId = 0
        for (i in 0 until mNumberOfCameras) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCamera ||
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !frontCamera) {
                mCurrentCameraId = i
                break
            }
        }

        setCurrentState(State.Previewing)
        mLocalFolder = File(mSurfacePlaceHolder!!.context.filesDir, "temp_camera")
        mLocalFolder!!.mkdirs()
    }

    fun release() {
        mPreview?.setImagePreview(null)
    }


    fun relayOnResume() {
        Log.i(TAG, "onResume()")
        startCamera()
    }

    fun relayOnPause() {
        stopCamera()
    }

    fun setCurrentState(state: State) {
        mCurrentState = state
    }

    /**
     * The front-camera result is negated because that preview is mirrored. Example for a back
     * camera with orientation 90 and display ROTATION_90: (90 - 90 + 360) % 360 = 0. Example for a
     * front camera with orientation 270 and ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) %
     * 360 = 90.
     */
    fun setRotation() {
        if (mCamera == null) {
            return
        }

        val windowManager = CameraProxy.gAppContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay

        val rotation = display.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result = -1
        val info = mCurrentCameraInfo
        if (info == null) {
            return
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360
        }

        // Recording the rotation here is what lets mCheckRotation detect the next change.
        mCamera!!.setDisplayOrientation(result)
        mCameraRotation = rotation
        mDisplayOrientation = result
    }

    /**
     * Only acts in Previewing. Each call builds a new CameraPreviewView and replaces the
     * placeholder's children before the camera opens, so the view exists when setCamera hands it
     * the camera.
     */
    fun startCamera() {
        if (mCurrentState == State.Previewing) {
            mPreview?.setImagePreview(null)
            val ctx = CameraProxy.gAppContext
            if (ctx != null && mRtCamera != null) {
                mPreview = CameraPreviewView(ctx, mRtCamera!!)
            }

            mSurfacePlaceHolder?.removeAllViews()
            mSurfacePlaceHolder?.addView(mPreview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_START)
            try {
                mCamera = Camera.open(mCurrentCameraId)
                mCurrentCameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(mCurrentCameraId, mCurrentCameraInfo)
                // setRotation reads mCurrentCameraInfo, so the info must be filled in before this
                // call.
                setRotation()
                mPreview?.setCamera(mCamera as Camera, mDisplayOrientation)
                CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_READY)
                CameraProxy.gHandler.post(mCheckRotation)
            } catch (e: Exception) {
                // A failed open is reported as a permission error only when CAMERA permission is
                // denied. Any other failure is reported as an unknown error.
                val context = CameraProxy.gAppContext!!
                val permission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                val state =
                        if (permission == PackageManager.PERMISSION_DENIED) CameraProxy.CAMERAPROXY_STATE_ERROR_ANDROID_PERMISSION_DENIED else CameraProxy.CAMERAPROXY_STATE_ERROR_UNKNOWN
                CameraProxy.notifyCameraProxyState(state)
            }

        }
    }

    /**
     * Detaches the camera from the preview before stopping and releasing it. mCamera is then
     * cleared, so mCheckRotation and setRotation treat the camera as closed.
     */
    fun stopCamera() {
        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_NONE)
        if (mCamera != null) {
            mPreview?.setCamera(null, 0)
            mCamera!!.stopPreview()
            mCamera!!.release()

        }
        mCamera = null
    }

    fun switchCamera() {
        if (mNumberOfCameras == 1) {
            return
        }

        if (mCurrentState == CameraHelper.State.Previewing) {
            stopCamera()
            // Cycles through ids in order. For example, with 3 cameras id 2 wraps to 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mNumberOfCameras
            startCamera()
        }
    }

    /**
     * The file deleted here is mLocalFolder/jpgFileName. The saved image goes to a separate
     * timestamped file, and jpgFileName reaches only the listener.
     */
    fun takePictureReal(jpgFileName: String) {
        val file = File(mLocalFolder, jpgFileName)
        file.delete()
        if (mCamera != null) {
            // a non-null shutter callback lets the camera play its shutter sound
            mCamera!!.takePicture(Camera.ShutterCallback { }, null, PictureTakenCallback(this, jpgFileName))
        }
    }

    /**
     * Ignored unless previewing. Switching to TakingPicture blocks a second capture, a camera
     * switch and the rotation restart until the state returns to Previewing.
     */
    fun capture(jpgFileName: String) {
        if (mCurrentState != State.Previewing) {
            return
        }

        CameraProxy.notifyCameraProxyState(CameraProxy.CAMERAPROXY_STATE_WAITING_CAPTURE)
        setCurrentState(State.TakingPicture)
        var saveFileName = jpgFileName
        if (TextUtils.isEmpty(saveFileName)) {
            saveFileName = "tempSavedCamera.jpg"
        }
        takePictureReal(saveFileName)
    }

    /**
     * Decodes from assets or the file system. Each OutOfMemoryError retries with inSampleSize one
     * higher, so 2 decodes at half width and height. An IOException, or a missing placeholder
     * view, ends the loop and returns the current result, which is null.
     */
    fun loadImage(isAsset: Boolean, filename: String?): Bitmap? {
        if (filename == null) {
            return null
        }

        var result: Bitmap? = null
        var sampleSize = 1
        while (true) {
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize

            var input: InputStream? = null
            if (mSurfacePlaceHolder != null) {
                try {
                    input = if (isAsset) mSurfacePlaceHolder!!.context.assets.open(filename) else FileInputStream(filename)
                    result = BitmapFactory.decodeStream(input, null, options)
                    break
                } catch (e: IOException) {
                    Log.e(TAG, "", e)
                    break
                } catch (oom: OutOfMemoryError) {
                    // retry with a larger sample size
                    sampleSize++
                } finally {
                    if (input != null) {
                        try {
                            input.close()
                        } catch (ignored: IOException) {
                            // nothing
                        }

                    }
                }
            } else {
                break
            }

        }
        return result

    }

    internal class PictureTakenCallback(
            var cameraHelper: CameraHelper,
            var jpgFileName: String) : Camera.PictureCallback {
        /**
         * Only hands the bytes on. The decoding and saving happen in PictureSaveTask off the main
         * thread.
         */
        override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
            PictureSaveTask(this, data).execute()
        }
    }

    internal class PictureSaveTask(
            var callback: PictureTakenCallback,
            var data: ByteArray?) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String? {
            if (data != null) { Log.d(TAG, "onPictureTaken datalen=" + data!!.size) }

            var frame: Bitmap? = null
            var photo: Bitmap? = null
            var savedPath: String? = null
            val helper = callback.cameraHelper

            // captureRateRt holds fractions of the image, since its width and height multiply
            // pixel sizes below. When the display is rotated by 90 or 270 the fractions are
            // swapped to fit the unrotated sensor image.
            val rtPreview : RectF = RectF(helper.mPreview?.captureRateRt)
            var fWidth = rtPreview.width()
            var fHeight = rtPreview.height()
            val rotated = helper.mDisplayOrientation == 90 || helper.mDisplayOrientation == 270
            if(rotated) {
                val tmp = fWidth
                fWidth = fHeight
                fHeight = tmp
            }



            // Runs at most once. The breaks only skip decoding when there is no data.
            while (true) {
                if (data == null) {
                    break
                }

                var sampleSize = 1
                var bmpOpt = BitmapFactory.Options()
                bmpOpt.inJustDecodeBounds = true
                try {
                    BitmapFactory.decodeByteArray(data, 0, data!!.size, bmpOpt)
                    if (bmpOpt.outWidth > 0) {
                        // Sample size is the smaller cropped side in pixels, divided by 1024 and
                        // rounded up. Example: outWidth 4000 × fWidth 0.5 = 2000 and outHeight
                        // 3000 × fHeight 0.8 = 2400. The smaller is 2000, and (2000 + 1023) / 1024
                        // = 2.
                        sampleSize = Math.max(1, (Math.min((bmpOpt.outWidth*fWidth).toInt(), (bmpOpt.outHeight*fHeight).toInt()) + 1023) / 1024)
                    }
                } catch (_e: Exception) {
                    sampleSize = 1
                }

                while (true) {
                    bmpOpt = BitmapFactory.Options()
                    bmpOpt.inSampleSize = sampleSize
                    bmpOpt.inPurgeable = false

                    var decoded: Bitmap? = null
                    var cropped: Bitmap? = null
                    try {
                        System.gc()
                        decoded = BitmapFactory.decodeByteArray(data, 0, data!!.size, bmpOpt)
                        if( decoded != null ) {
                            val cropWidth = (decoded.width*fWidth).toInt()
                            val cropHeight = (decoded.height*fHeight).toInt()

                            if( rotated ) {
                                // The target keeps the displayed orientation, so its sides are
                                // swapped when rotated.
                                cropped = Bitmap.createBitmap(cropHeight, cropWidth, Bitmap.Config.RGB_565)
                            } else {
                                cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565)
                            }
                            Log.d(TAG, java.lang.String.format("crop = %d %d", cropWidth, cropHeight))
                        }
                    } catch (_e: OutOfMemoryError) {
                        // retry with a larger sample size
                        sampleSize++
                        cropped?.recycle()
                        // Both bitmaps are freed before the retry with a coarser sample so the
                        // next attempt has memory.
                        decoded?.recycle()
                        continue
                    } catch (_e: Exception) {
                        // keep what was created before the failure
                    }

                    // After a non-OOM exception these may be null or only partly created, which
                    // the checks below handle.
                    frame = decoded
                    photo = cropped
                    break
                }
                break
            }

            // 미리 보이기
            CameraProxy.gHandler.post(PreviewUpdater(this, frame))

            // Matrix steps added with pre* run on frame points in reverse order. Each point is
            // first mirrored around the frame's vertical center for a front camera. It is then
            // moved so the frame center is the origin and rotated by the display orientation. Next
            // it is moved to the center of the rotated w×h image. Last, the window at the
            // preview's left and top fractions, sized like photo, is mapped onto photo. Example: a
            // 2000×1500 frame rotated 90 gives w=1500 and h=2000.
            if( photo != null && frame != null ) {

                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                val canvas = Canvas(photo)
                var w = frame.width
                var h = frame.height
                if( rotated ) {
                    val tmp = w
                    w = h
                    h = tmp
                }
                val x = (w*rtPreview.left).toInt()
                val y = (h*rtPreview.top).toInt()
                val srcRt = RectF(x.toFloat(), y.toFloat(),
                        (x + photo.width).toFloat(), (y + photo.height).toFloat())
                val dstRt = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
                val matrix = Matrix()
                matrix.setRectToRect(srcRt, dstRt, Matrix.ScaleToFit.FILL)
                matrix.preTranslate((w/2).toFloat(), (h/2).toFloat())
                matrix.preRotate(helper.mDisplayOrientation.toFloat())
                matrix.preTranslate((-frame.width/2).toFloat(), (-frame.height/2).toFloat())

                val info = helper.mCurrentCameraInfo
                if( info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.preScale(-1f, 1f, (frame.width/2f), 0f)
                }

                canvas.drawBitmap(frame, matrix, paint)
            }

            // The file name comes from the current time, so each capture writes a new file in
            // mLocalFolder.
            val photoName = String.format("aniphoto_%d.jpg", System.currentTimeMillis())
            val file = File(helper.mLocalFolder, photoName)
            // saved stays null when there is no cropped bitmap. In that case savedPath stays null and
            // the listener receives a null path.
            val saved = photo?.let { CameraHelper.saveBitmapFile(photo, file.absolutePath) }
            if (saved == true) savedPath = file.absolutePath
            // Only photo is recycled here. frame stays alive because PreviewUpdater shows it.
            photo?.recycle()
            System.gc()
            return savedPath
        }


        override fun onPostExecute(result: String?) {
            // onCaptureComplete always passes true for success. Failure shows only as a null
            // savedPath.
            callback.cameraHelper.setCurrentState(CameraHelper.State.DoneTakingPicture)
            val listener = callback.cameraHelper.mCameraHelperListener
            listener?.onCaptureComplete(callback.jpgFileName, true, result)
        }
    }


    /**
     * Runs on CameraProxy.gHandler, even with a null bitmap. It shows the still in the preview and
     * closes the camera.
     */
    private class PreviewUpdater(val task: PictureSaveTask, val bitmap: Bitmap?) : Runnable {
        override fun run() {
            task.callback.cameraHelper.mPreview?.setImagePreview(bitmap)
            task.callback.cameraHelper.stopCamera()
        }
    }

    enum class State {
        Previewing,
        TakingPicture,
        DoneTakingPicture,
        SavingPicture
    }


    /**
     * jpgFileName is the name given to capture, after the empty-name default. savedPath is the
     * timestamped file, or null.
     */
    interface OnCameraHelperListener {
        fun onCaptureComplete(jpgFileName: String, success: Boolean, savedPath: String?)
    }

}
