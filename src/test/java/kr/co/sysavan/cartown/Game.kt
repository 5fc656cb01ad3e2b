package kr.co.sysavan.cartown

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import kr.co.sysavan.NativeCalls
import kr.co.sysavan.anicommon.HostClientProxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.util.Collections

/** Test helpers: the game as the launcher starts it, and the native side's calls into Java. */
object Game {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The manifest's MAIN/LAUNCHER activity, started with the launcher's intent. */
    fun launch(): ActivityController<out Activity> {
        // Clears first so that calls from earlier tests are not seen.
        NativeCalls.clear()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() runs the activity from create through resume, and idle flushes the work it
        // posted.
        return Robolectric.buildActivity(activityClass, intent).setup().also { idle() }
    }

    /** What the native library does: HostClientProxy.onMessageFromClient(key, msg) through JNI. */
    fun messageFromClient(key: String, msg: String) {
        // Looked up by name and parameter types, so a changed signature fails here with
        // NoSuchMethodException.
        HostClientProxy::class.java.getDeclaredMethod("onMessageFromClient", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(null, key, msg)
        // Runs the main-thread work the message posted.
        idle()
    }

    /** Calls a private static entry point (reached by the native side through JNI). */
    fun callPrivate(owner: Class<*>, name: String, vararg args: Any) {
        // Takes the first method with this name and argument count. Overloads with the same count
        // are not told apart.
        owner.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(null, *args)
    }

    /**
     * Records what FirebaseAnalytics 17.4.0 hands its measurement service (logEvent,
     * setCurrentScreen). Without google-services values the service never starts here, so a
     * recorder takes its place inside the library.
     */
    fun recordAnalytics(context: Context): MutableList<String> {
        val calls = Collections.synchronizedList(mutableListOf<String>())
        // Throws NoSuchFieldException if the library lacks these fields. get() waits until the
        // executor has run the empty task.
        val sdk = field(FirebaseAnalytics.getInstance(context), "zzc")
        (field(sdk, "zzd") as java.util.concurrent.ExecutorService).submit {}.get()
        val service = Class.forName("com.google.android.gms.internal.measurement.zzk")
        // Only these two method names are recorded. args[1] and args[2] make up the text, for
        // example "logEvent buy_car Bundle[{type=red}]".
        setField(sdk, "zzr", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            when (method.name) {
                "logEvent" -> calls.add("logEvent ${args[1]} ${args[2]}")
                "setCurrentScreen" -> calls.add("setCurrentScreen ${args[1]} ${args[2]}")
            }
            // Returns null, so every proxied method must return void or an object. Unboxing null
            // to a primitive would throw.
            null
        })
        setField(sdk, "zzp", false)
        return calls
    }

    /**
     * Returns after count calls or fifteen seconds, whichever comes first. It never fails, so
     * callers must check the result.
     */
    fun awaitAnalytics(calls: List<String>, count: Int): List<String> {
        val end = System.currentTimeMillis() + 15000
        while (calls.size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        // Returns a copy, so later calls do not change the returned list.
        return calls.toList()
    }

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun setField(owner: Any, name: String, value: Any) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /**
     * Takes the next started intent off the queue, or null when none is left.
     */
    fun startedIntent(activity: Activity): Intent = shadowOf(activity).nextStartedActivity
}
