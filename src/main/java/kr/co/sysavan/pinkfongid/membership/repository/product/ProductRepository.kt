package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

/**
 * The product page of the configured product server, with its cache and the pre-live flag.
 */
interface ProductRepository {
    /**
     * true asks the server test ("pre-live") products.
     */
    var isPreLiveMode: Boolean

    /**
     * Clearing leaves no cached page, so the next fetchPage goes to the server even without
     * forceRefresh.
     */
    fun clearCache()

    /**
     * forceRefresh asks the server first and falls back to the cache on an error; otherwise a
     * cached page is served first.
     */
    suspend fun fetchPage(request: ProductRequest, forceRefresh: Boolean): Result<ProductPage>
}
