/*
 * Serves the product page from the cache or from the remote source. A forced fetch always calls
 * the remote and turns either response variant into a ProductPage, which it then stores in the
 * cache. If the remote fails, it returns the cached page with the error attached, or the error
 * alone when nothing is cached. A normal fetch returns any cached page and takes the forced path
 * only on a cache miss.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class ProductRepositoryImpl(
    private val remote: ProductRemote,
    private val cache: ProductCache
) : ProductRepository {

    //
    // Page
    //
    @WorkerThread
    override suspend fun fetchPage(request: ProductRequest, forceRefresh: Boolean): Result<ProductPage> =
        if (forceRefresh) forceFetchPage(request) else fetchPage(request)

    @WorkerThread
    private suspend fun forceFetchPage(request: ProductRequest): Result<ProductPage> {
        Common.log("[Force fetch page] $request")
        return when (val result = remote.getPage(request)) {
            is Result.Success -> {
                val data: ProductPageResponse = result.data
                // This when has no else branch, so any further ProductPageResponse subtype needs
                // its own branch here.
                val page: ProductPage =
                    when (data) {
                        is ProductPageResponse.Interactive -> data.productPage
                        is ProductPageResponse.Ptv -> data.productPage
                    }
                // Storing the page here lets a later non-forced fetch skip the remote call. It
                // also lets a later failed forced fetch fall back to this page.
                cache.page = page
                Result.success(page)
            }
            is Result.Error -> {
                // On failure fall back to the cached page, keeping the error
                cache.page?.also { page ->
                    val success = Result.success(page, result.error)
                    Common.log("[Force fetch page] error. but load cache\n" + success.data)
                    // This return exits forceFetchPage itself, so the bare error below is reached
                    // only when cache.page is null.
                    return success
                }
                Common.log("[Force fetch page] error. and cache NULL!!")
                result
            }
        }
    }

    @WorkerThread
    private suspend fun fetchPage(request: ProductRequest): Result<ProductPage> {
        Common.log("[Fetch page] $request")
        // Once any page is cached, the request is not looked at, so a different request still gets
        // the cached page unless forceRefresh is true.
        cache.page?.also { page ->
            val success = Result.success(page)
            Common.log("[Fetch page] Success load page in cache.\n" + success.data)
            return success
        }

        // On a cache miss, the forced path's success or error is returned as is, and a success
        // also fills the cache.
        val result = forceFetchPage(request)
        Common.log("[Fetch page] Cache is null.")
        return result
    }

    override var isPreLiveMode: Boolean
        /**
         * The pre-live flag is kept in the cache object, not fetched from the remote.
         */
        @AnyThread get() = cache.isPreLive
        @AnyThread set(value) {
            cache.isPreLive = value
        }

    @AnyThread
    override fun clearCache() {
        cache.clear()
    }
}
