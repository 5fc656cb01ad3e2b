/*
 * Loads a product page for the PTV source and wraps the outcome in a Result. The request's token
 * pair, pre-live status, application id, market and language are passed to the product API. Any
 * exception from that call is logged and returned as an error Result instead of propagating.
 * Otherwise the response is logged and returned as a success.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.getProductsForPtv
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class PtvProductRemoteImpl(private val api: ProductApiService) : ProductRemote {

    @WorkerThread
    override suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse> {
        // Callers must pass a ProductRequest: any other Request type throws
        // IllegalArgumentException. The check also smart-casts request so its fields can be read
        // below.
        require(request is ProductRequest)

        Common.log("[Load page at PTV] Pre-live : ${request.isPreLive} Token: ${request.token}")

        val response: ProductPageResponse?
        try {
            response = api.getProductsForPtv(
                request.token.accessToken,
                request.token.rgToken,
                request.preLiveStatus,
                request.applicationId,
                request.market,
                request.lang
            )
        } catch (e: Exception) {
            Common.log("[Load page at PTV] error. ${e.printStackTrace()}")
            return Result.asError(e)
        }
        Common.log("[Load page at PTV] Response :\n$response")
        return Result.success(response)
    }
}
