/*
 * STAND-IN: the app-store billing service (Google Play Billing / Amazon Appstore IAP), which can't
 * be had here. One store serves both markets. By default it answers as an UNPAID user: it owns no
 * purchases and every purchase ends cancelled by the user. Only a test's own call (paid = true)
 * lets purchases complete; available = false makes the service unreachable.
 */
package kr.co.sysavan.stubs.store

import java.util.UUID

object BillingStore {
    // Response codes, numbered as Play Billing numbers them
    const val OK = 0
    const val USER_CANCELED = 1
    const val BILLING_UNAVAILABLE = 3
    const val ITEM_UNAVAILABLE = 4
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8

    /** The store account of this device (Amazon receipts carry it). */
    const val USER_ID = "stand-in-store-user"

    data class Purchase(val sku: String, val type: String, val token: String, val orderId: String)

    data class SkuInfo(val sku: String, val type: String, val price: String, val priceMicros: Long)

    class Response<T>(val code: Int, val data: T)

    /** Set by a test: purchases complete instead of ending cancelled. */
    @Volatile
    var paid = false

    /** Set by a test: the billing service can't be reached. */
    @Volatile
    var available = true

    private val owned = mutableListOf<Purchase>()

    @Synchronized
    fun reset() {
        paid = false
        available = true
        owned.clear()
    }

    /** The purchases this user owns. */
    @Synchronized
    fun queryPurchases(): Response<List<Purchase>> =
        if (!available) Response(BILLING_UNAVAILABLE, emptyList()) else Response(OK, owned.toList())

    /**
     * Buys sku; replacesToken names an owned purchase that the new one replaces. An unpaid user
     * cancels.
     */
    @Synchronized
    fun purchase(sku: String, type: String, replacesToken: String? = null): Response<Purchase?> {
        if (!available) return Response(BILLING_UNAVAILABLE, null)
        if (sku.isBlank()) return Response(ITEM_UNAVAILABLE, null)
        if (owned.any { it.sku == sku }) return Response(ITEM_ALREADY_OWNED, null)
        if (!paid) return Response(USER_CANCELED, null)
        owned.removeAll { it.token == replacesToken }
        val purchase = Purchase(sku, type, "token-" + UUID.randomUUID(), "order-" + UUID.randomUUID())
        owned.add(purchase)
        return Response(OK, purchase)
    }

    /** Prices of the stand-in server's catalog skus, in micros; a reference-price sku is dearer than its sale sku. */
    private val CATALOG_PRICES = mapOf(
        "subs.total.monthly" to 4_990_000L,
        "subs.total.yearly" to 29_990_000L,
        "subs.total.yearly.regular" to 59_990_000L,
        "subs.ptv.monthly" to 2_990_000L,
        "item.fullversion" to 9_990_000L,
        "item.vehiclepack" to 1_990_000L
    )

    /**
     * Prices every sku asked for: a catalog sku from its list price, any other from the sku itself,
     * so it is the same each time.
     */
    fun querySkuDetails(skus: List<String>, type: String): Response<List<SkuInfo>> {
        if (!available) return Response(BILLING_UNAVAILABLE, emptyList())
        return Response(OK, skus.distinct().map {
            // An unknown sku gets a made-up price here, while Play Billing leaves skus it doesn't
            // know out of the answer.
            val micros = CATALOG_PRICES[it] ?: (1_990_000L + Math.floorMod(it.hashCode(), 5) * 1_000_000L)
            SkuInfo(it, type, String.format(java.util.Locale.US, "$%.2f", micros / 1_000_000.0), micros)
        })
    }

    @Synchronized
    fun consume(token: String): Int {
        if (!available) return BILLING_UNAVAILABLE
        return if (owned.removeAll { it.token == token }) OK else ITEM_NOT_OWNED
    }
}
