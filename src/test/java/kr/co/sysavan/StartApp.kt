package kr.co.sysavan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): starts the app in Robolectric as the launcher does, the
 * application from the manifest, then the manifest's MAIN/LAUNCHER activity, with the stand-ins;
 * prints what the screen holds and what the native library received.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the manifest declares no MAIN/LAUNCHER activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The class comes from the manifest, so renaming the launcher activity needs no change
        // here.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start, postCreate, resume and visible, as a real launch does.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Flushes main-thread work posted during startup, before the screen is dumped.
        shadowOf(Looper.getMainLooper()).idle()

        println("== application: ${app.javaClass.name}")
        println("== launcher activity: ${activity.javaClass.name}, requested orientation " +
            "${activity.requestedOrientation}, keep screen on " +
            "${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}")
        println("== the screen holds:")
        dump(activity.window.decorView, "  ")
        println("== the native library received:")
        // Waits up to fifteen seconds, because the env JSON is delivered from the GL thread.
        print(NativeCalls.await("nativeSetEnvJson"))
    }

    private fun dump(view: View, indent: String) {
        // Framework or dynamic ids may not resolve; those are printed without a name.
        val id = if (view.id != View.NO_ID) runCatching { " id/" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Anything that is neither VISIBLE nor INVISIBLE prints as gone.
        val shown = when (view.visibility) { View.VISIBLE -> "visible"; View.INVISIBLE -> "invisible"; else -> "gone" }
        println("$indent${view.javaClass.name}$id ($shown)")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
