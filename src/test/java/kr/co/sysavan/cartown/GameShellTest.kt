package kr.co.sysavan.cartown

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import kr.co.sysavan.NativeCalls
import kr.co.sysavan.anicommon.AboutActivity
import kr.co.sysavan.anicommon.KidsLockProxy
import kr.co.sysavan.anicommon.WebViewActivity
import kr.co.sysavan.cartown_android_googlemarket.R
import kr.co.sysavan.sspatcher.StoreHelper
import kr.co.sysavan.sspermission.PermissionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameShellTest {

    /**
     * The overlay is the content frame's last child, and the progress bar is the overlay's first
     * child.
     */
    private fun progressBar(activity: GameActivity): ProgressBar {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        val overlay = content.getChildAt(content.childCount - 1) as android.view.ViewGroup
        return overlay.getChildAt(0) as ProgressBar
    }

    @Test
    fun appStartWiresTheSdksAndTheProgressOverlay() {
        val activity = Game.launch().get() as GameActivity
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        assertEquals(StoreHelper.StoreType.GOOGLE, AppConfig.IAP_CONFIG.store)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The cms id ends in _googlemarket, so publishstore is "googlemarket".
        NativeCalls.await("nativeSetEnvJson({\"cmsid\":\"studio.example_cartown_android_googlemarket\"," +
            "\"marketid\":\"com.example.cartown_android_googlemarket\",\"publishstore\":\"googlemarket\"})")

        val progress = progressBar(activity)
        assertEquals(View.GONE, progress.visibility)
        activity.setProgressVisible(true)
        assertEquals(View.VISIBLE, progress.visibility)
        activity.setProgressVisible(false)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun clientMessages() {
        val activity = Game.launch().get()
        // Installed before any send_* message so that their analytics calls are recorded.
        val analytics = Game.recordAnalytics(activity)

        Game.messageFromClient("toast", "Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())

        // Nothing granted: the permissions are asked for, the notice waits for its button.
        Game.messageFromClient("check_permission", "")
        // Nothing is granted by default here, so the camera is requested.
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val dialog = ShadowDialog.getLatestDialog() as PermissionDialog
        assertTrue(dialog.isShowing)
        // Not cancelable, so only its button closes it.
        assertFalse(shadowOf(dialog).isCancelable)
        // No reply goes to the native side until the button is pressed.
        assertFalse(NativeCalls.all().contains("check_permission"))
        dialog.findViewById<Button>(R.id.permission_confirm).performClick()
        assertFalse(dialog.isShowing)
        // Confirming replies SUCCESS_ALL even though nothing was granted.
        NativeCalls.await("nativeSendMessageToClient(\"check_permission\", \"SUCCESS_ALL\")")

        Game.messageFromClient("about_parent", "")
        val about = Game.startedIntent(activity)
        assertEquals(AboutActivity::class.java.name, about.component!!.className)
        // The notices URL ends with the cms id.
        assertEquals("http://fs.studio.example/notices/studio.example_cartown_android_googlemarket", about.getStringExtra("url"))

        Game.messageFromClient("survey.after.buy", "http://127.0.0.1:9/survey")
        val survey = Game.startedIntent(activity)
        assertEquals(WebViewActivity::class.java.name, survey.component!!.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, survey).setup().get()
        assertEquals("http://127.0.0.1:9/survey", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Tapping the close image asks for confirmation before the activity finishes.
        web.findViewById<ImageView>(R.id.imageView).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("정말 닫으시겠습니까?\n(중간에 닫으신 경우, 다시 응모하실 수 없습니다.)", shadowOf(confirm).message)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Game.idle()
        assertTrue(web.isFinishing)

        Game.messageFromClient("send_screen", "garage")
        Game.messageFromClient("send_event", "{\"event\":\"buy_car\",\"type\":\"red\"}")
        // Without an "event" key the name becomes custom_event, and the other keys are not sent.
        Game.messageFromClient("send_event", "{\"type\":\"red\"}")
        // setCurrentScreen receives the screen name as both its name and its class.
        assertEquals(listOf("setCurrentScreen garage garage", "logEvent buy_car Bundle[{type=red}]",
            "logEvent custom_event Bundle[{}]"), Game.awaitAnalytics(analytics, 3))
    }

    @Test
    fun purchaseOpenLinkReachesTheRunningGame() {
        val controller = Game.launch()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cartown://game?action=purchaseopen"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolves the link the way the system would, through the manifest's filters.
        val target = controller.get().packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(GameActivity::class.java.name, target.name)
        // singleTask makes the link reach the running activity through newIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)

        controller.newIntent(link)
        NativeCalls.await("nativeSendMessageToClient(\"action\", \"purchaseopen\")")
    }

    @Test
    fun kidsLockResultGoesBackWithFrom() {
        Game.launch()
        KidsLockProxy.showKidsLock("shop")
        Game.idle()
        var gate = ShadowAlertDialog.getLatestAlertDialog()
        // The gate asks for the product of the two numbers in its message. For example, 7 and 8
        // need the answer 56.
        val (a, b) = Regex("(\\d+)\\D+(\\d+)").find(shadowOf(gate).message)!!.destructured
        (shadowOf(gate).view as EditText).setText((a.toInt() * b.toInt()).toString())
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        NativeCalls.await("nativeSendKidsLockResult(true, \"shop\")")

        KidsLockProxy.showKidsLock("shop")
        Game.idle()
        gate = ShadowAlertDialog.getLatestAlertDialog()
        // Cancelling reports false, with the same from value.
        gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        NativeCalls.await("nativeSendKidsLockResult(false, \"shop\")")
    }

    @Test
    fun messageKeysIgnoreCaseAndUnknownKeysAreIgnored() {
        val activity = Game.launch().get()
        // Keys match regardless of case.
        Game.messageFromClient("TOAST", "Loud")
        assertEquals("Loud", ShadowToast.getTextOfLatestToast())
        Game.messageFromClient("About_Parent", "")
        assertEquals(AboutActivity::class.java.name, Game.startedIntent(activity).component!!.className)
        // An unknown key starts nothing.
        Game.messageFromClient("no_such_key", "x")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun checkPermissionRepliesAtOnceWhenGrantedOrWhenTheNoticeWasTurnedOff() {
        val activity = Game.launch().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Game.messageFromClient("CHECK_PERMISSION", "")
        // When the camera is granted, no notice is shown and the reply comes at once.
        assertNull(ShadowDialog.getLatestDialog())
        NativeCalls.await("(\"check_permission\", \"SUCCESS_ALL\")")

        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        // Confirming this notice turns it off for later checks.
        Game.messageFromClient("check_permission", "")
        (ShadowDialog.getLatestDialog() as PermissionDialog).findViewById<Button>(R.id.permission_confirm).performClick()
        NativeCalls.clear()
        // Reset so that getLatestDialog only sees a dialog shown by the next message.
        ShadowDialog.reset()
        Game.messageFromClient("check_permission", "")
        // The camera is denied, yet no notice appears because it was turned off, and SUCCESS_ALL
        // still comes back.
        assertNull(ShadowDialog.getLatestDialog())
        NativeCalls.await("(\"check_permission\", \"SUCCESS_ALL\")")
    }

    @Test
    fun onlyAPurchaseOpenActionIsPassedOn() {
        val controller = Game.launch()
        // The action matches regardless of case, extra parameters are ignored, and the value is
        // passed on in lower case.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cartown://game?action=PurchaseOpen&x=1")))
        NativeCalls.await("(\"action\", \"purchaseopen\")")
        NativeCalls.clear()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cartown://game?action=other")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cartown://game")))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        // With no call to await, a fixed wait gives the GL thread time to deliver any unexpected
        // call.
        Thread.sleep(200)
        // Other actions, a missing action and missing data all send nothing.
        assertEquals("", NativeCalls.all())
    }
}
