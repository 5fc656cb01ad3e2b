package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import kr.co.sysavan.pinkfongid.PinkfongIDActivity
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.stubs.store.BillingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipStoreJobsTest {
    /**
     * Every fixture opened is kept so tearDown stops its server even when a test fails halfway.
     */
    private val fixtures = mutableListOf<StoreFixture>()

    private fun open(site: String) = StoreFixture(site).also { fixtures += it }

    @After
    fun tearDown() {
        fixtures.forEach { it.stop() }
        // Signs out so the next test starts with no signed-in user.
        MembershipManager.getPinkfongId().signOut { }
    }

    private fun stampOf(fixture: StoreFixture, sku: String): TextView = fixture.card(sku).findViewById(R.id.stamp)

    private fun signInOnStandInScreen(fixture: StoreFixture, expectedCode: Int, email: String) {
        // The sign-in screen is started only after asynchronous work, so the test waits for it.
        waitUntil { shadowOf(fixture.store).peekNextStartedActivityForResult() != null }
        val request = shadowOf(fixture.store).nextStartedActivityForResult
        assertEquals(expectedCode, request.requestCode)
        val screen = Robolectric.buildActivity(PinkfongIDActivity::class.java, request.intent).setup().get()
        screen.emailField.setText(email)
        screen.submitButton.performClick()
        // Started activities do not run on their own under Robolectric, so the screen's result is
        // handed back to the store by hand.
        shadowOf(fixture.store).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    @Test
    fun openStoreShowsProductsWithStorePricesBannerAndNotices() {
        // Each fixture is stopped before the next one opens, because both would set the same port
        // property.
        for (site in listOf("interactive", "ptv")) {
            val fixture = open(site)
            val products = fixture.products()
            assertEquals(products.sortedBy { it.order }, products)
            assertTrue(products.all { it.title != null && it.saleDetail != null })
            val first = fixture.card(products[0].inApp!!.sku)
            assertEquals(products[0].title, first.findViewById<TextView>(R.id.title).text.toString())
            assertTrue(first.findViewById<TextView>(R.id.sale_price_text).text.startsWith(products[0].saleDetail!!.price))
            // The sale card shows its discount against the struck-through reference price.
            assertEquals("50%", (first.findViewById<ViewGroup>(R.id.original_price_area).getChildAt(1) as TextView).text.toString())
            assertTrue(fixture.viewModel().banner.value is NavigationHeader)
            val notices = fixture.store.findViewById<NoticeArea>(R.id.notices_area)
            assertEquals(fixture.viewModel().noticeList.value!![0].title, (notices.getChildAt(0) as TextView).text.toString())
            fixture.stop()
        }
        // A page without notices shows the default ones.
        val notices = fixtures.last().store.findViewById<NoticeArea>(R.id.notices_area)
        notices.setNotices(emptyList())
        assertEquals(fixtures.last().store.getString(R.string.membership_default_notice_title), (notices.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun purchaseGoesThroughCaseHandlerAndKidsLock() {
        val fixture = open("interactive")
        val sku = fixture.products()[0].inApp!!.sku
        // Not logged in: a warning first, then the kids lock; the unpaid store cancels.
        fixture.tap(sku)
        assertEquals(fixture.store.getString(R.string.membership_warning_not_logged_in), latestDialog()!!.message())
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        answerKidsLock(right = true)
        // The unpaid store cancels, which surfaces as an error in the view model.
        waitUntil { fixture.viewModel().error.value != null }
        assertFalse(fixture.product(sku).isSubscribed)
        assertEquals(View.GONE, stampOf(fixture, sku).visibility)

        BillingStore.paid = true
        buySignedOut(fixture, sku)
        assertEquals(fixture.store.getString(R.string.membership_stamp_subscribed), stampOf(fixture, sku).text.toString())

        // Owned now: the unpurchasable dialog.
        fixture.tap(sku)
        assertEquals(fixture.store.getString(R.string.membership_impossible_already_owned), latestDialog()!!.message())
    }

    /** Buys the card's product as a signed-out user: the login warning's Continue, then the kids lock. */
    private fun buySignedOut(fixture: StoreFixture, sku: String) {
        fixture.tap(sku)
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        answerKidsLock(right = true)
        waitUntil { fixture.product(sku).isSubscribed }
    }

    @Test
    fun purchasesKeepOneOwnerAndTheCardOrder() {
        val interactive = open("interactive")
        BillingStore.paid = true
        val owned = listOf("item.fullversion", "subs.total.yearly")
        // Both purchases are made signed out; one distinct rg token shows that they share a single
        // anonymous owner.
        val rgTokens = owned.map {
            buySignedOut(interactive, it)
            Injector.provideMembershipUseCase(interactive.store).getRgToken()
        }
        assertEquals(1, rgTokens.distinct().size)
        // The local list is sorted before comparing; owned is already in alphabetical order.
        assertEquals(owned, Injector.provideMembershipUseCase(interactive.store).getOwnedItemsFromLocal().map { it.sku }.sorted())
        assertEquals(interactive.store.getString(R.string.membership_stamp_subscribed), stampOf(interactive, owned[0]).text.toString())
        interactive.stop()
        Injector.provideMembershipUseCase(interactive.store).clearCache() // an rg token the next server does not know

        // The pinkfongtv server sends its products out of order; the list stays sorted after a purchase.
        val ptv = open("ptv")
        BillingStore.paid = true
        buySignedOut(ptv, ptv.products()[0].inApp!!.sku)
        assertEquals(ptv.products().sortedBy { it.order }, ptv.products())
    }

    @Test
    fun logInThenPurchase_andLogInFromUnpurchasableDialog() {
        val fixture = open("interactive")
        BillingStore.paid = true
        // The second product is used so that the first stays free for the unpurchasable dialog
        // below.
        val sku = fixture.products()[1].inApp!!.sku
        fixture.tap(sku)
        // On the not-logged-in warning, the neutral button is the login choice.
        pressDialog(DialogInterface.BUTTON_NEUTRAL)
        signInOnStandInScreen(fixture, RequestCode.LoginAndPurchase.code, "grown.up@example.com")
        // The kids lock is a framework AlertDialog, unlike the AppCompat store dialogs, which is
        // how it is told apart here.
        waitUntil { latestDialog() is android.app.AlertDialog && latestDialog()!!.isShowing }
        answerKidsLock(right = true)
        waitUntil { fixture.product(sku).isSubscribed }

        // Signed out, the restore finds the subscription bound to that id: log in from the dialog.
        MembershipManager.getPinkfongId().signOut { }
        fixture.click(R.id.restore_btn)
        waitUntil { fixture.product(sku).isBindingTotalSubsByOtherId }
        // Tapping another product now gives the owned-by-other-id dialog, because the total
        // subscription is bound to the signed-out id.
        fixture.tap(fixture.products()[0].inApp!!.sku)
        assertEquals(fixture.store.getString(R.string.membership_impossible_owned_by_other_id), latestDialog()!!.message())
        pressDialog(DialogInterface.BUTTON_NEUTRAL)
        signInOnStandInScreen(fixture, RequestCode.Login.code, "grown.up@example.com")
        waitUntil { fixture.product(sku).isSubscribed }
        assertEquals(fixture.store.getString(R.string.restore_all_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreShowsSuccessOrFailure() {
        val fixture = open("ptv")
        fixture.click(R.id.restore_btn)
        waitUntil { ShadowToast.getTextOfLatestToast() == fixture.store.getString(R.string.restore_all_success) }
        // With the store unavailable, the same restore fails.
        BillingStore.available = false
        fixture.click(R.id.restore_btn)
        waitUntil { ShadowToast.getTextOfLatestToast() == fixture.store.getString(R.string.restore_all_fail) }
    }

    @Test
    fun serverErrorOffersRetryUntilRetryOver() {
        val fixture = open("interactive")
        val port = fixture.server.port()
        // The fixture's server is stopped first to free its port for the failing one.
        fixture.server.stop()
        val failing = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0)
        // Every request is answered with 503 and no body (length -1).
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        try {
            BillingStore.paid = true
            fixture.tap(fixture.products()[0].inApp!!.sku)
            pressDialog(DialogInterface.BUTTON_POSITIVE)
            answerKidsLock(right = true)
            val serverError = fixture.store.getString(R.string.membership_http_server_error)
            // Five retries each bring the server error back; the next failure shows the retry-over
            // message.
            repeat(5) {
                waitUntil { latestDialog()?.isShowing == true && latestDialog()!!.message() == serverError }
                pressDialog(DialogInterface.BUTTON_POSITIVE)
            }
            waitUntil { latestDialog()?.isShowing == true && latestDialog()!!.message() == fixture.store.getString(R.string.membership_http_retry_over) }
        } finally {
            failing.stop(0)
            // Restores the fixture's server on its port for the stop() in tearDown.
            fixture.server.start(port)
        }
    }

    @Test
    fun headerDetailImagesAndLinksPassTheKidsLock() {
        val interactive = open("interactive")
        interactive.click(R.id.header)
        // single() asserts that exactly one dialog fragment is open.
        val images = interactive.store.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val root = images.requireView()
        assertEquals(2, root.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        // There is one indicator per image, two of each.
        assertEquals(2, (root.findViewById<android.widget.LinearLayout>(R.id.indicator_area)).childCount)

        interactive.click(R.id.privacy_tos)
        answerKidsLock(right = false)
        // A wrong answer starts nothing.
        assertNull(shadowOf(interactive.store).nextStartedActivity)
        interactive.click(R.id.privacy_tos)
        answerKidsLock(right = true)
        assertWebPage(interactive.store, interactive.store.getString(R.string.privacy_tos_url))
        // a rotation recreates the image dialog with its images
        interactive.controller.recreate()
        idle()
        val restored = interactive.store.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertEquals(2, restored.requireView().findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        interactive.stop()

        val ptv = open("ptv")
        ptv.click(R.id.header)
        answerKidsLock(right = true)
        assertWebPage(ptv.store, (ptv.viewModel().banner.value as NavigationHeader).link!!)
        ptv.click(R.id.pinkfong_store_img)
        answerKidsLock(right = true)
        assertWebPage(ptv.store, ptv.store.getString(R.string.pinkfong_store_url))
    }

    private fun assertWebPage(from: Activity, url: String) {
        // The web activity acts as a trampoline: it starts an ACTION_VIEW intent for the url and
        // finishes.
        val trampoline = Robolectric.buildActivity(CustomTabWebActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val view = shadowOf(trampoline).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
        assertTrue(trampoline.isFinishing)
    }

    @Test
    fun leavingTheStoreAnswersTheGamesRequestCode() {
        val fixture = open("interactive")
        fixture.click(R.id.back)
        assertTrue(fixture.store.isFinishing)
        // The store's result is handed back to the game by hand, with the request the game
        // started.
        shadowOf(fixture.game).receiveResult(fixture.request, shadowOf(fixture.store).resultCode, null)
        assertEquals(StoreFixture.REQUEST_MEMBERSHIP, fixture.requestCode)
        assertEquals(StoreFixture.REQUEST_MEMBERSHIP, fixture.game.resultRequestCode)
    }
}
