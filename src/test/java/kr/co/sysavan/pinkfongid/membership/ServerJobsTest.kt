package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.PinkfongIDActivity
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.response.DeletedOwnedItemsCount
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.stubs.server.StandInServer
import kr.co.sysavan.stubs.store.BillingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's membership jobs against the stand-in REST server (stubs/kr/co/sysavan/stubs/server)
 * on this machine, which the membership.localPort setting points the app at, with the stand-in
 * store and sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private var server = StandInServer("interactive")
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and the property is set from the real port
        // before start() initialises the library.
        server.start(0)
        System.setProperty("membership.localPort", server.port().toString())
        // BillingStore is shared by every test, so its paid flag and purchases are cleared both
        // here and in tearDown.
        BillingStore.reset()
        start(Config.Market.Google)
    }

    private fun start(market: Config.Market, site: Config.Server = Config.Server.Interactive(true)) =
        MembershipManager.init(context, Config.newBuilder().setServer(site).setMarket(market).build())

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("membership.localPort")
        BillingStore.reset()
    }

    /** Runs the call and idles the main looper until its callback has answered. */
    private fun <T : Any> answer(call: ((T) -> Unit) -> Unit): T {
        var answer: T? = null
        call { answer = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            // The callback arrives through the main looper, which runs only when idled; the short
            // sleep gives the network threads time between turns.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer!!
    }

    private fun sync() = answer<Result<List<String>>> { Membership.sync(SyncParams.Builder().setCallback(it).build()) }

    /**
     * The purchase callback gets its result as the receiver, hence done(this).
     */
    private fun buySubs(sku: String) = answer<Result<List<String>>> { done ->
        Membership.purchase(PurchaseParams.Google.Subs.Builder(activity).setSku(sku).setCallback { done(this) }.build())
    }

    private fun signIn(email: String) {
        Membership.pinkfongId().signIn(activity, 1)
        // The sign-in screen is built from the intent the activity started; its result is never
        // fed back to the activity here.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(PinkfongIDActivity::class.java, intent).setup().get()
        screen.emailField.setText(email)
        screen.submitButton.performClick()
    }

    /**
     * single() throws when no product, or more than one, has this sku; the cast throws if the page
     * is not an Interactive one.
     */
    private fun page(sku: String) = runBlocking { Injector.provideProductUseCase(context).getPage() }
        .let { ((it as Result.Success).data as ProductPage.Interactive).products!!.single { p -> p.inApp?.sku == sku } }

    private fun ptvPage(sku: String) = runBlocking { Injector.provideProductUseCase(context).getPage() }
        .let { ((it as Result.Success).data as ProductPage.Ptv).products!!.single { p -> p.inApp?.sku == sku } }

    @Test
    fun syncRegistersTheStoreReceiptsAndAnswersTheOwnedIds() {
        BillingStore.paid = true
        BillingStore.purchase("item.fullversion", "inapp")

        assertEquals(Result.success(listOf("item.fullversion")), sync())
        // The Amazon store's receipts, in their own body, are registered the same way
        start(Config.Market.Amazon(isSandbox = true))
        assertEquals(Result.success(listOf("item.fullversion")), sync())
    }

    @Test
    fun aPaidPurchaseShowsSubscribedForItsOwnerAndNotForAnother() {
        signIn("first@home.example")
        BillingStore.paid = true
        assertEquals(Result.success(listOf("subs.total.monthly")), buySubs("subs.total.monthly"))
        assertTrue(page("subs.total.monthly").isSubscribed)
        // The yearly one is offered as a change of that subscription
        assertTrue(page("subs.total.yearly").let { it.isReadyForDownUpGrade && it.inApp?.oldSku == "subs.total.monthly" })

        // Another user on the same device: the store's receipt stays bound to the first one
        answer<Int> { Membership.signOut(activity, it) }
        signIn("second@home.example")
        assertEquals(Result.success(emptyList<String>()), sync())
        val other = page("subs.total.monthly")
        assertFalse(other.isSubscribed)
        assertTrue(other.isBindingTotalSubsByOtherId)
    }

    @Test
    fun aPurchaseBeforeSignInMovesToTheUserWhoSignsInAndSyncs() {
        // This time the app and the server run the ptv product site
        server.stop()
        // server is a var so that tearDown stops this replacement; the property has to follow the
        // new port before start() re-initialises.
        server = StandInServer("ptv").apply { start(0) }
        System.setProperty("membership.localPort", server.port().toString())
        start(Config.Market.Google, Config.Server.Pinkfongtv(true))
        BillingStore.paid = true
        assertEquals(Result.success(listOf("subs.ptv.monthly")), buySubs("subs.ptv.monthly"))

        signIn("kid@home.example")
        assertEquals(Result.success(listOf("subs.ptv.monthly")), sync())
        assertTrue(ptvPage("subs.ptv.monthly").isBindingPtvSubsByCurrentId)

        // Signed out, the device is a new anonymous owner and the purchase is the user's
        answer<Int> { Membership.signOut(activity, it) }
        // After sign-out, sync answers an empty list because the subscription stays with the
        // signed-in user.
        assertEquals(Result.success(emptyList<String>()), sync())
        assertTrue(ptvPage("subs.ptv.monthly").let { it.isBindingPtvSubsByOtherId && !it.isSubscribed })
    }

    @Test
    fun deletingOwnedItemsEmptiesThem() {
        signIn("kid@home.example")
        BillingStore.paid = true
        BillingStore.purchase("item.fullversion", "inapp")
        sync()

        // The product use case is expected to also implement OwnedItemDeletable; the cast throws
        // otherwise.
        val deleted = runBlocking { (Injector.provideProductUseCase(context) as OwnedItemDeletable).deleteOwnedItems() }
        assertEquals(DeletedOwnedItemsCount(ownedItems = 1, iapReceipts = 1), (deleted as Result.Success).data.deletedOwnedItemCount)
        // What the server holds for the user (the logged-in fallback's call) is empty
        assertEquals(Result.success(emptyList<OwnedItem>()), runBlocking { Injector.provideMembershipUseCase(context).fetchOwnedItems() })
    }

    @Test
    fun aRequestTheServerCannotServeGivesAnHttpErrorState() {
        // The store sells a sku the server's catalog does not know: the register call gets HTTP 400
        BillingStore.paid = true
        // The purchase itself succeeds in the store, so the error comes from the server.
        assertEquals(Result.error(State.HttpBadRequest), buySubs("subs.unknown"))
    }
}
