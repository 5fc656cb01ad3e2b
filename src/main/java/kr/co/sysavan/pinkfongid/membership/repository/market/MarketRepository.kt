/*
 * Declares suspending market operations for restoring receipts, purchasing and looking up SKU
 * details, each returning a Result whose payload may be null.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

interface MarketRepository {
    suspend fun fetchReceipt(): Result<IAPReceipts?>
    /**
     * Any PurchaseParams subtype is accepted here, and the implementation chooses its path from
     * the runtime type.
     */
    suspend fun <T : PurchaseParams> purchase(params: T): Result<IAPReceipts?>
    suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>?>
}
