package kr.co.sysavan.anicommon

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.Executors

/** Starts the game's activity and gives the placeholder the bridges draw in. TEMPORARY: plain activity until GameActivity compiles. */
object GameStart {
    private val gl = Executors.newSingleThreadExecutor()

    fun start(): ActivityController<Activity> {
        System.loadLibrary("cocos2dcpp")
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val placeHolder = FrameLayout(controller.get())
        controller.get().setContentView(placeHolder)
        CameraProxy.setPlaceHolder(placeHolder)
        MoviePlayerProxy.setPlaceHolder(placeHolder)
        val queue = CommonGLQueueMessage { gl.execute(it) }
        CameraProxy.setQueueMessage(queue)
        MoviePlayerProxy.setQueueMessage(queue)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    fun placeHolder(): ViewGroup = CameraProxy.mPlaceHolder.get()!!
}
