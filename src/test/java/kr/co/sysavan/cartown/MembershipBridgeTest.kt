package kr.co.sysavan.cartown

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import kr.co.sysavan.NativeCalls
import kr.co.sysavan.anicommon.MembershipProxy
import kr.co.sysavan.pinkfongid.PinkfongIDActivity
import kr.co.sysavan.stubs.server.StandInServer
import kr.co.sysavan.stubs.store.BillingStore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The native side's membership calls, with the stand-in sign-in, store and server. */
@RunWith(RobolectricTestRunner::class)
class MembershipBridgeTest {
    companion object {
        private lateinit var server: StandInServer

        /** The app is pointed at this port before it starts; each test gets a fresh server there. */
        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port. That port is then published so the app
            // connects to this server when it starts.
            server = StandInServer("interactive").apply { start(0) }
            System.setProperty("membership.localPort", server.port().toString())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            System.clearProperty("membership.localPort")
            server.stop()
        }
    }

    /**
     * Restarting on the same port gives each test an empty server while the property set once in
     * startServer stays valid. The store is reset to unpaid as well.
     */
    @Before
    fun freshServerAndUnpaidStore() {
        val port = server.port()
        server.stop()
        server = StandInServer("interactive").apply { start(port) }
        BillingStore.reset()
    }

    /** The sign-in SDK's screen answers; its result comes back through GameActivity.onActivityResult. */
    private fun answerSignIn(activity: Activity, email: String?) {
        // Request code 1 is the sign-in screen. The membership page uses 2.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        val screen = Robolectric.buildActivity(PinkfongIDActivity::class.java, started.intent).setup().get()
        // Only null backs out (the cancel path). An empty string still submits.
        if (email == null) {
            screen.onBackPressed()
        } else {
            screen.emailField.setText(email)
            screen.submitButton.performClick()
        }
        // The screen's result is handed back to the game activity here, which is the path the
        // answer takes to onActivityResult.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Game.idle()
    }

    @Test
    fun membershipCallsAnswerTheNativeSide() {
        val activity = Game.launch().get()
        MembershipProxy.checkGeoIP()
        // The first number is the RequestType ordinal pinned below: 1 is CHECK_GEOIP, 2 is
        // CHECK_AUTHORIZED, 7 is PURCHASE_INAPP, 8 is PURCHASE_SUBSCRIPTION and 10 is SYNC_OWNED.
        NativeCalls.await("nativeSendMembershipResult(1, \"US\")")
        MembershipProxy.checkAuthorized()
        // An empty string under 2 means nobody is signed in yet.
        NativeCalls.await("nativeSendMembershipResult(2, \"\")")

        MembershipProxy.signIn()
        answerSignIn(activity, "kid@example.com")
        NativeCalls.await("nativeSendMembershipResult(2, \"kid@example.com\")")
        // Every sign-in is followed by a SYNC_OWNED answer. Here it is empty because nothing has
        // been bought.
        NativeCalls.await("nativeSendOwnedItems(10, [])")

        BillingStore.paid = true
        // The item goes in without its prefix and is reported back as
        // kr.co.sysavan.item.fullversion.
        MembershipProxy.purchase(MembershipProxy.ItemType.NONCONSUMABLE.ordinal, "item.fullversion")
        NativeCalls.await("nativeSendOwnedItems(7, [\"kr.co.sysavan.item.fullversion\"])")

        // Clearing makes each await match only answers from the next call.
        NativeCalls.clear()
        MembershipProxy.membershipPage()
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, page.requestCode)
        // Even a cancelled membership page is followed by a sync (10).
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        NativeCalls.await("nativeSendOwnedItems(10, [\"kr.co.sysavan.item.fullversion\"])")

        NativeCalls.clear()
        MembershipProxy.myInfo()
        assertEquals(PinkfongIDActivity.MODE_MY_INFO, shadowOf(activity).peekNextStartedActivityForResult()
            .intent.getStringExtra(PinkfongIDActivity.EXTRA_MODE))
        // In MODE_MY_INFO an empty submission still reports the signed-in email and the owned
        // items.
        answerSignIn(activity, "")
        NativeCalls.await("nativeSendMembershipResult(2, \"kid@example.com\")")
        NativeCalls.await("nativeSendOwnedItems(10, [\"kr.co.sysavan.item.fullversion\"])")

        NativeCalls.clear()
        // Sign-out answers on the main looper, so the looper is idled before awaiting.
        MembershipProxy.signOut()
        Game.idle()
        NativeCalls.await("nativeSendMembershipResult(2, \"\")")
        NativeCalls.await("nativeSendOwnedItems(10, [])")

        MembershipProxy.openServiceAgree1()
        assertEquals(Intent.ACTION_VIEW, Game.startedIntent(activity).action)
        // moreApps is private, so it is called reflectively. Like openServiceAgree1, it opens a
        // link with ACTION_VIEW.
        Game.callPrivate(MembershipProxy::class.java, "moreApps")
        Game.idle()
        assertEquals(Intent.ACTION_VIEW, Game.startedIntent(activity).action)
    }

    @Test
    fun eachItemTypeIsBoughtAndReportedByItsRequestType() {
        val activity = Game.launch().get()
        MembershipProxy.signUp()
        answerSignIn(activity, "parent@example.com")
        NativeCalls.await("nativeSendOwnedItems(10, [])")

        BillingStore.paid = true
        // Item type 1 (CONSUMABLE) is answered under 7. Type 2 (SUBSCRIPTION) is answered under 8
        // with every owned item so far.
        MembershipProxy.purchase(1, "item.vehiclepack")
        NativeCalls.await("nativeSendOwnedItems(7, [\"kr.co.sysavan.item.vehiclepack\"])")
        MembershipProxy.purchase(2, "subs.total.monthly")
        NativeCalls.await("nativeSendOwnedItems(8, [\"kr.co.sysavan.item.vehiclepack\", \"kr.co.sysavan.subs.total.monthly\"])")

        // The unpaid user cancels: nothing is reported.
        BillingStore.paid = false
        NativeCalls.clear()
        MembershipProxy.purchase(0, "item.fullversion")
        // The sleep gives a late callback time to arrive, so the empty check cannot pass just by
        // running too early.
        Thread.sleep(500)
        Game.idle()
        assertEquals("", NativeCalls.all())
    }

    @Test
    fun restoreShowsTheProgressOverlayUntilTheSyncAnswers() {
        val activity = Game.launch().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        // The overlay is the last child added to the content view, and its first child is the
        // ProgressBar.
        val progress = (content.getChildAt(content.childCount - 1) as android.view.ViewGroup).getChildAt(0) as ProgressBar

        Game.callPrivate(MembershipProxy::class.java, "restore", true)
        // Running one task executes only the posted show step, so the overlay is seen before the
        // sync answers.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.VISIBLE, progress.visibility)
        NativeCalls.await("nativeSendOwnedItems(10, [])")
        assertEquals(View.GONE, progress.visibility)

        NativeCalls.clear()
        // With false, no overlay is shown, but the sync is still reported.
        Game.callPrivate(MembershipProxy::class.java, "syncOwnedItem", false)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.GONE, progress.visibility)
        NativeCalls.await("nativeSendOwnedItems(10, [])")
    }

    @Test
    fun aFailedSignInToastsItsErrorAndACancelledOneSendsNothing() {
        val activity = Game.launch().get()
        NativeCalls.clear()
        MembershipProxy.signIn()
        answerSignIn(activity, null)
        // RESULT_FIRST_USER is 1, which is the number the failure toast carries.
        MembershipProxy.onActivityResult(1, Activity.RESULT_FIRST_USER, null)
        Game.idle()
        assertEquals("Sign-in failed (1)", ShadowToast.getTextOfLatestToast())
        // The earlier back press sent nothing. The sleep lets anything late arrive first.
        Thread.sleep(200)
        assertEquals("", NativeCalls.all())
    }

    @Test
    fun requestAndItemTypeOrdinalsAreTheNumbersTheNativeSideReads() {
        // The native side reads these ordinals as numbers. Reordering an entry changes what is
        // sent, e.g. SYNC_OWNED would no longer be 10.
        assertEquals(listOf("UNKNOWN", "CHECK_GEOIP", "CHECK_AUTHORIZED", "SIGN_UP", "SIGN_IN", "SIGN_OUT", "MY_INFO",
            "PURCHASE_INAPP", "PURCHASE_SUBSCRIPTION", "RESTORE", "SYNC_OWNED"), MembershipProxy.RequestType.values().map { it.name })
        assertEquals(listOf("NONCONSUMABLE", "CONSUMABLE", "SUBSCRIPTION"), MembershipProxy.ItemType.values().map { it.name })
    }
}
