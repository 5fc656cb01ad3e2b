package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.PinkfongIDActivity
import kr.co.sysavan.pinkfongid.membership.CoreLocalServer.Companion.ITEM_SKU
import kr.co.sysavan.pinkfongid.membership.CoreLocalServer.Companion.SUBS_SKU
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.stubs.store.BillingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The jobs of the membership core as the game runs them: through the Membership facade (started
 * by MembershipManager.init), the stand-in store and a server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class MembershipCoreJobsTest {
    /**
     * JUnit builds a new instance per test, so calls and owned start empty each time.
     */
    private val server = CoreLocalServer()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is built only by tests that buy or sign in.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() {
        BillingStore.reset()
        // Set before start so the core's Api talks to this server.
        System.setProperty(Api.LOCAL_PORT_PROPERTY, server.port.toString())
        start(Config.Market.Google)
    }

    @After
    fun tearDown() {
        System.clearProperty(Api.LOCAL_PORT_PROPERTY)
        server.close()
        BillingStore.reset()
    }

    /**
     * Calling init again replaces the configuration. Some tests switch market or server mid-test
     * this way.
     */
    private fun start(market: Config.Market, server: Config.Server = Config.Server.Interactive(true)) =
        MembershipManager.init(context, Config.newBuilder().setServer(server).setMarket(market).build())

    /** Runs the call and idles the main looper until its callback has answered. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        val deadline = System.currentTimeMillis() + 20_000
        while (answers.isEmpty()) {
            assertTrue("no answer", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answers.single()
    }

    private fun sync() = answer<Result<List<String>>> { Membership.sync(SyncParams.Builder().setCallback(it).build()) }

    private fun buyItem() = answer<Result<List<String>>> {
        Membership.purchase(PurchaseParams.Google.NonConsume.Builder(activity).setSku(ITEM_SKU).setCallback(it).build())
    }

    private fun buySubs() = answer<Result<List<String>>> {
        Membership.purchase(PurchaseParams.Google.Subs.Builder(activity).setSku(SUBS_SKU).setCallback(it).build())
    }

    @Test
    fun syncRegistersTheStoreReceiptsAndAnswersOwnedIds() {
        BillingStore.paid = true
        BillingStore.purchase(ITEM_SKU, "inapp")

        assertEquals(Result.success(listOf(ITEM_SKU)), sync())
        // Syncing makes exactly one request: the receipt registration.
        val register = server.calls.single()
        assertEquals("POST", register.method)
        assertTrue(register.uri, register.uri.startsWith("/api/iapreceipt/v1/register_iapreceipts/google_play/${context.packageName}"))
        assertTrue(register.body, register.body.contains("\"inapp_id\":\"$ITEM_SKU\""))
        val useCase = Injector.provideMembershipUseCase(context)
        // The sync also stores the owned items and the rg_token locally.
        assertEquals(listOf(ITEM_SKU), useCase.getOwnedItemsFromLocal().map { it.sku })
        assertEquals("rg-local", useCase.getRgToken())
    }

    @Test
    fun syncAnswersTheMappedErrorOfServerAndNetwork() {
        // 500 maps to ServerError and 401 to HttpRequestUnauthorized. Once the server is closed,
        // the failed connection answers UnknownError.
        server.status = 500
        assertEquals(State.ServerError, (sync() as Result.Error).error)
        server.status = 401
        assertEquals(State.HttpRequestUnauthorized, (sync() as Result.Error).error)
        server.close()
        assertEquals(State.UnknownError, (sync() as Result.Error).error)
    }

    @Test
    fun purchaseIsCancelledForAnUnpaidUserAndRegisteredWhenPaid() {
        assertEquals(State.PurchaseUserCanceled, (buyItem() as Result.Error).error)
        assertEquals(State.PurchaseUserCanceled, (buySubs() as Result.Error).error)
        // A cancelled purchase never reaches the server.
        assertTrue(server.calls.isEmpty())

        BillingStore.paid = true
        assertEquals(Result.success(listOf(ITEM_SKU)), buyItem())
        // The server keeps owned skus across registrations, so buying the subscription answers
        // both.
        assertEquals(Result.success(listOf(ITEM_SKU, SUBS_SKU)), buySubs())
        assertTrue(server.calls.last().body.contains("\"type\":\"subs\""))
        // Buying an owned non-consumable again is refused.
        assertEquals(State.ItemAlreadyPurchased, (buyItem() as Result.Error).error)
    }

    @Test
    fun signOutAfterSignInAnswersOkAndClearsUserAndOwnedItems() {
        Membership.pinkfongId().signIn(activity, 1)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(PinkfongIDActivity::class.java, signIn.intent).setup().get()
        screen.emailField.setText("kid@home.example")
        screen.submitButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(Membership.pinkfongId().isAuthorized())

        BillingStore.paid = true
        assertTrue(buyItem() is Result.Success)
        // Registration carries the signed-in user's token as a Bearer header.
        assertEquals("Bearer pid-token-${Membership.pinkfongId().userID}", server.calls.last().authorization)

        // Sign-out answers with an Int, the ordinal of LogoutResult.
        assertEquals(LogoutResult.Ok.ordinal, answer<Int> { Membership.signOut(activity, it) })
        assertFalse(Membership.pinkfongId().isAuthorized())
        assertEquals("", Membership.pinkfongId().userEmail())
        val useCase = Injector.provideMembershipUseCase(context)
        assertTrue(useCase.getOwnedItemsFromLocal().isEmpty())
        // Sign-out also drops the stored owned items and the rg_token.
        assertNull(useCase.getRgToken())
    }

    @Test
    fun productPageIsFetchedCachedServedOnErrorWithStorePrices() = runBlocking {
        // Product pages come back as Success even when they are served from cache. The state tells
        // them apart.
        val page = Injector.provideProductUseCase(context).getPage() as Result.Success
        assertTrue(server.calls.last().uri.startsWith("/api/appservice/v1/products/google_play/${context.packageName}?"))
        assertTrue(server.calls.last().uri.contains("status=live"))
        val products = (page.data as ProductPage.Interactive).products!!
        val subs = products.first { it.inApp?.sku == SUBS_SKU }
        // The shown price comes from the store's detail for that sku.
        assertEquals(BillingStore.querySkuDetails(listOf(SUBS_SKU), "inapp").data.single().price, subs.saleDetail?.price)
        assertNotNull(subs.originalDetail)

        server.status = 503
        // With 503, the cached page is still served in the server's order, marked with
        // ServerError.
        val cached = Injector.provideProductUseCase(context).getPage() as Result.Success
        assertEquals(State.ServerError, cached.state)
        assertEquals(listOf(SUBS_SKU, ITEM_SKU), (cached.data as ProductPage.Interactive).products!!.map { it.inApp?.sku })

        server.status = 200
        // A Pinkfongtv server turns the same JSON into a Ptv page.
        start(Config.Market.Google, Config.Server.Pinkfongtv(false))
        val ptv = Injector.provideProductUseCase(context).getPage() as Result.Success
        assertEquals(listOf(1, 2), (ptv.data as ProductPage.Ptv).products!!.map { it.order }.sorted())
    }

    @Test
    fun amazonMarketRunsTheSameJobsThroughItsOwnClasses() {
        start(Config.Market.Amazon(isSandbox = true))
        assertEquals(State.PurchaseUserCanceled, (buyItem() as Result.Error).error)

        BillingStore.paid = true
        assertEquals(Result.success(listOf(ITEM_SKU)), buyItem())
        assertEquals(Result.success(listOf(ITEM_SKU)), sync())
        val register = server.calls.last()
        assertTrue(register.uri, register.uri.startsWith("/api/iapreceipt/v1/register_iapreceipts/amazon/"))
        // Amazon receipts carry the store user id, the sandbox flag and a receipt_id.
        assertTrue(register.body, register.body.contains("\"user_id\":\"${BillingStore.USER_ID}\"") && register.body.contains("\"sandbox\":true"))
        assertTrue(register.body, register.body.contains("\"receipt_id\""))
    }
}
