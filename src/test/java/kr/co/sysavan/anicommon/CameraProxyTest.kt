package kr.co.sysavan.anicommon

import android.graphics.BitmapFactory
import android.graphics.RectF
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import kr.co.sysavan.NativeCalls
import kr.co.sysavan.cartown.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The native side drives CameraProxy's static entry points while the game runs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraProxyTest.PictureCamera::class])
class CameraProxyTest {
    /** The device camera: its shutter hands over [picture] as the JPEG data. */
    @Implements(Camera::class)
    class PictureCamera : ShadowCamera() {
        /**
         * Calls back at once, shutter first, with no raw data. The JPEG callback gets picture as
         * it stands, including null.
         */
        @Implementation
        public override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            shutter?.onShutter()
            jpeg?.onPictureTaken(picture, null)
        }
    }

    companion object {
        /**
         * Lives in the companion because Robolectric creates the shadow itself, so tests cannot
         * hand it a value.
         */
        var picture: ByteArray? = null
    }

    private val looper get() = shadowOf(Looper.getMainLooper())

    /** GameActivity's placeholder behind the GL view, which initSdks hands to both proxies. */
    private fun placeHolder() = CameraProxy.mPlaceHolder.get()!!

    @Before
    fun setUp() {
        // A plain 640x480 JPEG. Only its size matters in cameraJob.
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        picture = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        // Each test launches the game so that initSdks sets the placeholder.
        Game.launch()
        // Drops the startup calls so that awaits see only this test's calls.
        NativeCalls.clear()
    }

    @After
    fun tearDown() {
        // Runs even after a failed assertion, so the next test starts with no camera open.
        CameraProxy.endCamera()
        looper.idle()
    }

    /**
     * Collects the state digits in order. For example, "State(2)...State(3)" gives [2, 3]. Only
     * single digits are read.
     */
    private fun states(calls: String) = Regex("ProxyState\\((\\d)\\)").findAll(calls).map { it.groupValues[1].toInt() }.toList()

    private fun addCameras() {
        // Id 0 faces back and id 1 faces front. Without these, no camera can be opened.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    @Test
    fun cameraJob() {
        addCameras()
        val placeHolder = placeHolder()
        // The rect is given in fractions of the placeholder: left, top, width, height. With width
        // 800 this gives left 200 and right 600. false opens the back camera, id 0.
        CameraProxy.initCamera(0.25f, 0f, 0.5f, 0.5f, false)
        val w = placeHolder.width.toFloat()
        val h = placeHolder.height.toFloat()
        assertEquals(RectF(0.25f * w, 0f, 0.75f * w, 0.5f * h), CameraProxy.gCameraRect)

        CameraProxy.startCamera()
        // Start reports waiting (2), then ready (3).
        assertEquals(listOf(2, 3), states(NativeCalls.await("nativeNotifyOnCameraProxyState(3)")))
        assertTrue(placeHolder.getChildAt(0) is CameraPreviewView)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        NativeCalls.clear()
        // Switching reopens the camera: it reports 1, 2, 3 and opens the front camera, id 1.
        CameraProxy.switchFace()
        assertEquals(listOf(1, 2, 3), states(NativeCalls.await("nativeNotifyOnCameraProxyState(3)")))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        NativeCalls.clear()
        CameraProxy.capture("photo.jpg")
        val calls = NativeCalls.await("nativeNotifyOnCameraProxyCaptureComplete")
        // waiting for the capture, then the camera stops on the still frame
        assertEquals(listOf(4, 1), states(calls))
        // The saved path is the third argument, and its file name has the form
        // aniphoto_<digits>.jpg.
        val savedPath = Regex("CaptureComplete\\(\"photo.jpg\", true, \"(.*aniphoto_\\d+\\.jpg)\"\\)").find(calls)!!.groupValues[1]
        val photo = BitmapFactory.decodeFile(savedPath)
        // the 640x480 sensor frame turned 90 degrees, cropped to the camera rect's share of the preview
        val rate = (placeHolder.getChildAt(0) as CameraPreviewView).captureRateRt
        // After the turn, the photo's width comes from 480 and its height from 640, each scaled by
        // the rect's share. For example, a share of 0.5 gives width 240.
        assertEquals(listOf((480 * rate.width()).toInt(), (640 * rate.height()).toInt()), listOf(photo.width, photo.height))
        // A width of 480 would mean the crop was skipped.
        assertTrue(photo.width < 480)

        NativeCalls.clear()
        CameraProxy.endCamera()
        // Ending reports only 1 and removes the preview from the placeholder.
        assertEquals(listOf(1), states(NativeCalls.await("nativeNotifyOnCameraProxyState(1)")))
        assertEquals(0, placeHolder.childCount)

        NativeCalls.clear()
        CameraProxy.registerToPhotoAlbum(savedPath, "GamePhotos")
        // Runs the main-thread work so the copy and its scan request are done before checking.
        looper.idle()
        val copy = ShadowMediaScannerConnection.getSavedPaths().single()
        // The copy goes under DCIM/<album> and has the same byte length as the source.
        assertTrue(copy.startsWith(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GamePhotos").path))
        assertEquals(File(savedPath).length(), File(copy).length())
        // The scan completion is delivered by hand. A scan with a URI reports 0.
        ScanCompletedListener.INSTANCE.onScanCompleted(copy, Uri.parse("content://media/external/images/media/1"))
        NativeCalls.await("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(\"$copy\", 0)")
        // A source file that does not exist reports 2.
        CameraProxy.registerToPhotoAlbum("/nowhere/missing.jpg", "GamePhotos")
        NativeCalls.await("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(\"/nowhere/missing.jpg\", 2)")
    }

    /** The photo is the camera rect's part of the turned frame, not a stretched part of it. */
    @Test
    fun captureCropsTheCameraRect() {
        addCameras()
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        // Red grows with x and green with y, so each pixel's colour shows where it came from in
        // the frame. For example, x 639 gives red 255.
        for (x in 0 until 640) for (y in 0 until 480) image.setRGB(x, y, (x * 255 / 639 shl 16) or (y * 255 / 479 shl 8))
        picture = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        CameraProxy.initCamera(0.2f, 0f, 0.4f, 0.7f, false)
        CameraProxy.startCamera()
        NativeCalls.await("nativeNotifyOnCameraProxyState(3)")
        CameraProxy.capture("red_truck.jpg")
        val calls = NativeCalls.await("nativeNotifyOnCameraProxyCaptureComplete")
        val photo = BitmapFactory.decodeFile(Regex("\"([^\"]*aniphoto_\\d+\\.jpg)\"").find(calls)!!.groupValues[1])
        // turned 90 degrees: the frame's x runs down the photo, its y runs right to left
        val rate = (placeHolder().getChildAt(0) as CameraPreviewView).captureRateRt
        // Samples the corners and the centre, two or three pixels in from each edge.
        for (u in listOf(2, photo.width / 2, photo.width - 3)) for (v in listOf(2, photo.height / 2, photo.height - 3)) {
            val pixel = photo.getPixel(u, v)
            // Red gives the frame's x: photo row v plus the crop's top offset along the 640 axis.
            // A tolerance of 20 out of 255 allows for JPEG loss.
            assertEquals(((v + 640 * rate.top) * 255 / 639).toDouble(), android.graphics.Color.red(pixel).toDouble(), 20.0)
            // Green gives the frame's y, mirrored: 480 minus column u minus the crop's left offset
            // along the 480 axis.
            assertEquals(((480 - u - 480 * rate.left) * 255 / 479).toDouble(), android.graphics.Color.green(pixel).toDouble(), 20.0)
        }
    }

    /** A picture that cannot be saved still completes, with a null path (no not-null check on it). */
    @Test
    fun failedSaveSendsNullPath() {
        addCameras()
        // A null picture makes the save fail.
        picture = null
        // Full rect. true opens the front camera, id 1.
        CameraProxy.initCamera(0f, 0f, 1f, 1f, true)
        CameraProxy.startCamera()
        NativeCalls.await("nativeNotifyOnCameraProxyState(3)")
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        CameraProxy.capture("photo.jpg")
        // The failed path arrives as the text "null".
        NativeCalls.await("nativeNotifyOnCameraProxyCaptureComplete(\"photo.jpg\", true, \"null\")")
    }

    /** With no camera to open, start reports waiting (2) then 8 without the camera permission, and 7 with it. */
    @Test
    fun noCameraGivesErrorState() {
        // No addCameras here, so no camera exists.
        CameraProxy.initCamera(0f, 0f, 1f, 1f, false)
        CameraProxy.startCamera()
        assertEquals(listOf(2, 8), states(NativeCalls.await("nativeNotifyOnCameraProxyState(8)")))
        CameraProxy.endCamera()
        looper.idle()
        // The permission decides between 8 and 7. endCamera and idle clear the earlier attempt
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        NativeCalls.clear()
        CameraProxy.startCamera()
        assertEquals(listOf(2, 7), states(NativeCalls.await("nativeNotifyOnCameraProxyState(7)")))
    }

    /** A scan that gives no URI reports 2. */
    @Test
    fun scanWithoutUriGives2() {
        // A null URI reports 2.
        ScanCompletedListener.INSTANCE.onScanCompleted("/sdcard/DCIM/GamePhotos/1_a.jpg", null)
        NativeCalls.await("nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(\"/sdcard/DCIM/GamePhotos/1_a.jpg\", 2)")
    }
}
