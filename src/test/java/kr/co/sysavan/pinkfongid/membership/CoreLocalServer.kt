package kr.co.sysavan.pinkfongid.membership

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A membership and product server for the tests, on 127.0.0.1: registering receipts makes their
 * skus owned; the product page lists two products. status other than 200 answers every call with
 * that HTTP status.
 */
class CoreLocalServer : AutoCloseable {
    /**
     * The Authorization header is kept so tests can check which token a call carried.
     */
    data class Call(val method: String, val uri: String, val authorization: String?, val body: String)

    val calls = CopyOnWriteArrayList<Call>()
    val owned = CopyOnWriteArrayList<String>()
    @Volatile var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val uri = exchange.requestURI.toString()
            calls += Call(exchange.requestMethod, uri, exchange.requestHeaders.getFirst("Authorization"), body)
            val answer = when {
                // A non-200 status answers every path, known or not, with that status and no body.
                status != 200 -> null
                uri.startsWith("/api/iapreceipt/v1/register_iapreceipts/") -> register(body)
                uri.startsWith("/api/appservice/v1/products/") -> PAGE
                else -> null
            }
            val bytes = (answer ?: "").toByteArray()
            // Unknown paths get 404. A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(if (answer == null) (if (status != 200) status else 404) else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    private fun register(body: String): String {
        JsonParser.parseString(body).asJsonObject.getAsJsonObject("receipt_data").getAsJsonArray("receipts")
            .forEach { owned.addIfAbsent(it.asJsonObject.get("inapp_id").asString) }
        // Expiry in seconds, one hour ahead: for a now of 1_000_000_000 it is 1_000_003_600.
        val expires = System.currentTimeMillis() / 1000 + 3600
        val items = owned.joinToString(",") { """{"inapp_id":"$it","type":"inapp","expires_date":$expires}""" }
        return """{"offline_expires_date":$expires,"owned_items_of_receipts":[],"owned_items":[$items],"result":true,"rg_token":"rg-local"}"""
    }

    override fun close() = server.stop(0)

    companion object {
        const val SUBS_SKU = "kr.co.sysavan.cartown.total_subs"
        const val ITEM_SKU = "kr.co.sysavan.cartown.item1"
        // The subs product has order 2 but is listed first. Its original_price_inapp adds a second
        // sku to price.
        private const val PAGE = """{"product_page":{"navigation_header":null,"notices":[{"title":"t","description":"d"}],
            "products":[{"title":"Total","order":2,"type":"TOTAL_SUBS","inapp":{"inapp_id":"$SUBS_SKU"},
            "original_price_inapp":{"inapp_id":"kr.co.sysavan.cartown.total_subs_full"}},
            {"title":"Item","order":1,"type":"NC_ITEM","inapp":{"inapp_id":"$ITEM_SKU"}}]}}"""
    }
}
