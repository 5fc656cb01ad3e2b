package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.allSkus
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/**
 * The rules the membership jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class MembershipCoreRulesTest {
    private val now = System.currentTimeMillis() / 1000

    /**
     * An empty body is enough here because only the status code matters.
     */
    private fun httpError(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

    private inline fun <reified T : Product> product(json: String): T = Gson().fromJson(json, T::class.java)

    @Test
    fun httpCodesAndExceptionsMapToStates() {
        assertEquals(State.HttpBadRequest, State.httpCodeAsState(400))
        assertEquals(State.HttpRequestUnauthorized, State.httpCodeAsState(401))
        assertEquals(State.HttpRequestTimeout, State.httpCodeAsState(408))
        // Codes without a state of their own fall back to ServerError up to 599. 600 throws.
        assertEquals(State.ServerError, State.httpCodeAsState(404))
        assertEquals(State.ServerError, State.httpCodeAsState(599))
        assertThrows(IllegalArgumentException::class.java) { State.httpCodeAsState(600) }

        // Only the states are compared, since the exceptions are separate instances.
        assertEquals(Result.error(State.NotConnectedToInternet, UnknownHostException()).error,
            Result.asError(UnknownHostException()).error)
        assertEquals(Result.error(State.HttpRequestUnauthorized), Result.asError(httpError(401)))
        assertEquals(State.HttpRequestTimeout, Result.asError(SocketTimeoutException()).error)
        // A 2xx HttpException has no state of its own
        val ok = HttpException(Response.success("x"))
        assertEquals(State.UnknownError, Result.asError(ok).error)
        val other = IllegalStateException()
        // An exception with no mapping is kept as is.
        assertSame(other, Result.asError(other).e)
    }

    @Test
    fun ownedItemsAreActiveUntilTheirExpiryAndTheCacheUntilItsOwn() {
        // A null expiry never ends. c expired 60 seconds ago.
        val items = listOf(OwnedItem("a", "inapp", null), OwnedItem("b", "subs", now + 60), OwnedItem("c", "subs", now - 60))
        assertEquals(listOf("a", "b"), items.filterActive().map { it.sku })
        assertEquals(emptyList<OwnedItem>(), (null as List<OwnedItem>?).filterActive())

        val cache = MembershipCacheImpl(PreferenceStorage(RuntimeEnvironment.getApplication()))
        // The items are not returned until an offline expiry date is set.
        cache.ownedItems = items
        assertNull("no offline expiry set", cache.ownedItems)
        cache.ownedItems = items
        cache.offlineExpiresDate = now + 60
        assertEquals(listOf("a", "b"), cache.ownedItems!!.map { it.sku })
        // Reading past the offline date returns null and wipes the items, so a later future date
        // does not bring them back.
        cache.offlineExpiresDate = now - 1
        assertNull(cache.ownedItems)
        cache.offlineExpiresDate = now + 60
        assertNull("expired items were wiped", cache.ownedItems)
        // Storing null reads back as an empty list.
        cache.ownedItems = null
        assertEquals(emptyList<OwnedItem>(), cache.ownedItems)
    }

    @Test
    fun allSkusListsSaleThenOriginalSkusAndMergePriceFillsEachOnce() {
        val a = product<Product.Interactive>("""{"inapp":{"inapp_id":"a"},"original_price_inapp":{"inapp_id":"a_full"}}""")
        val b = product<Product.Interactive>("""{"inapp":{"inapp_id":"b"}}""")
        val none = product<Product.Interactive>("{}")
        val products = listOf(a, none, b)
        // Sale skus come first in product order, skipping products without one, then original
        // skus: a, b, a_full.
        assertEquals(listOf("a", "b", "a_full"), products.allSkus())

        val first = SkuDetail.Amazon("a", "$1", "subs")
        // The first detail per sku wins, so a keeps $1, not $2. Passing null leaves earlier prices
        // in place.
        products.mergePrice(listOf(first, SkuDetail.Amazon("a_full", "$3", "subs"), SkuDetail.Amazon("a", "$2", "subs")))
        assertSame(first, a.saleDetail)
        assertEquals("$3", a.originalDetail?.price)
        assertNull(b.saleDetail)
        products.mergePrice(null)
        assertSame(first, a.saleDetail)
    }

    @Test
    fun purchaseRequestsFollowTheProductKind() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val subs = product<Product.Interactive>(
            """{"type":"TOTAL_SUBS","inapp":{"inapp_id":"s","old_inapp_id":"o","old_purchase_token":"t"}}""")
        assertEquals(PurchaseRequest.Google.Subs(activity, "s", OldReceipt.Google("o", "t")), PurchaseRequest.Google.create(activity, subs))
        val item = product<Product.Interactive>("""{"type":"NC_ITEM","inapp":{"inapp_id":"i","old_inapp_id":"o"}}""")
        assertEquals(PurchaseRequest.Google.NcItem(activity, "i"), PurchaseRequest.Google.create(activity, item))
        // An unknown type or a missing inapp gives no request.
        assertNull(PurchaseRequest.Google.create(activity, product<Product.Interactive>("""{"type":"OTHER","inapp":{"inapp_id":"x"}}""")))
        assertNull(PurchaseRequest.Google.create(activity, product<Product.Interactive>("""{"type":"NC_ITEM"}""")))
        val ptv = product<Product.Ptv>("""{"inapp":{"inapp_id":"p","old_inapp_id":"o"}}""")
        // A Ptv product is always bought as Subs. Here an old sku alone gives no OldReceipt.
        assertEquals(PurchaseRequest.Google.Subs(activity, "p", null), PurchaseRequest.Google.create(activity, ptv))
        assertEquals(PurchaseRequest.Amazon("p"), PurchaseRequest.Amazon.create(ptv))
        assertNull(PurchaseRequest.Amazon.create(product<Product.Ptv>("{}")))
    }

    @Test
    fun configNeedsServerAndMarketAndTheMembershipServerFollowsTheProductServer() {
        // Both a server and a market are required.
        assertThrows(IllegalArgumentException::class.java) { Config.newBuilder().setMarket(Config.Market.Google).build() }
        assertThrows(IllegalArgumentException::class.java) { Config.newBuilder().setServer(Config.Server.Interactive(true)).build() }

        val config = Config.newBuilder().setServer(Config.Server.Pinkfongtv(true, timeout = 3000, retry = 2))
            .setMarket(Config.Market.Amazon(isSandbox = true)).setScreenVertical().build()
        // The membership server copies the test flag, timeout and retry from the product server.
        assertEquals(Config.Server.Membership(true, 3000, 2), config.membershipServer)
        assertEquals("https://membership-test.pinkfong.com", config.membershipServer.url)
        assertEquals("https://ptv-test.pinkfong.com", config.productServer.url)
        // Config.timeout is set by the last build. Building without a timeout puts the default
        // back.
        assertEquals(3000L, Config.timeout)
        assertTrue(config.isScreenVertical)
        assertEquals("https://interactive.pinkfong.com", Config.Server.Interactive(false).url)
        Config.newBuilder().setServer(Config.Server.Interactive(false)).setMarket(Config.Market.Google).build()
        assertEquals(Config.DEFAULT_TIMEOUT_MILLIS, Config.timeout)
    }
}
