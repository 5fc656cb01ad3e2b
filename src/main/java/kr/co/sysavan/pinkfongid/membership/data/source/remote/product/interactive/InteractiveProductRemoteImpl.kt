/*
 * Loads the interactive product page through ProductApiService and wraps the outcome in a Result.
 * getPage narrows the generic request to ProductRequest and calls getProductsForInteractive inside
 * a try. Any Exception yields an error Result straight from the catch, so only a successful
 * response reaches the let block that logs and wraps it.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.util.Logger
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.getProductsForInteractive

/**
 * ProductRemote for the interactive page, passing a ProductRequest's tokens, status, application
 * id, market and language to getProductsForInteractive.
 */
internal class InteractiveProductRemoteImpl(private val api : ProductApiService) : ProductRemote {

    override suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse>  {
        // A non-ProductRequest throws IllegalArgumentException here, outside the try, so it is not
        // turned into an error Result; the check also smart-casts request for the field reads
        // below.
        require(request is ProductRequest)
        Logger.log("[Load page at Interactive] Pre-live : ${request.isPreLive} Token: ${request.token}")
        return try {
            api.getProductsForInteractive(
                request.token.accessToken,
                request.token.rgToken,
                request.preLiveStatus,
                request.applicationId,
                request.market,
                request.lang
            )
        }catch (e: Exception) {
            e.printStackTrace()
            // The printed value is Unit, not the exception
            Logger.log("[Load page at Interactive}] error. ${Unit}")
            // This return exits getPage at once, skipping the let block below.
            return Result.asError(e)
        }.let {
            // Here it is the value returned by getProductsForInteractive.
            Logger.log("[Load page at Interactive}] Response :\n$it")
            Result.success(it)
        }
    }

}
