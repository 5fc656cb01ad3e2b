package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

/**
 * Remote source of the product page; failures come back as Result.Error.
 */
interface ProductRemote {
    /**
     * T is any Request; the interactive implementation accepts only ProductRequest and throws for
     * any other type.
     */
    suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse>
}
