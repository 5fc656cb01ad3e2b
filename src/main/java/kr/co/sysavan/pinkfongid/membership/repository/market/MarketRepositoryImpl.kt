/*
 * Implements the market operations by delegating each call to a MarketRemote. Restore and Google
 * purchases return a remote Success rebuilt through Result.success with the same data, and return
 * any other Result unchanged. SKU lookup and consume return the remote result directly, with no
 * extra handling.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote

internal class MarketRepositoryImpl(
    private val remote: MarketRemote
) : MarketRepository {

    @WorkerThread
    override suspend fun fetchReceipt(): Result<IAPReceipts?> = remote.restore().let {
        if (it is Result.Success) Result.success(it.data) else it
    }

    @WorkerThread
    override suspend fun <T : PurchaseParams> purchase(params: T): Result<IAPReceipts?> = when (params) {
        is PurchaseParams.Google.Subs -> purchaseSubs(params)
        is PurchaseParams.Google.GoogleInApp -> purchaseInApp(params)
        // Amazon purchases go straight to the remote without re-wrapping the result
        is PurchaseParams.Amazon -> remote.purchaseInApp(params)
        else -> Result.error(State.UnknownError)
    }

    @WorkerThread
    internal suspend fun <T : PurchaseParams> purchaseSubs(params: T): Result<IAPReceipts?> = remote.purchaseSubs(params).let {
        if (it is Result.Success) Result.success(it.data) else it
    }

    @WorkerThread
    internal suspend fun <T : PurchaseParams> purchaseInApp(params: T): Result<IAPReceipts?> = remote.purchaseInApp(params).let {
        if (it is Result.Success) Result.success(it.data) else it
    }

    @WorkerThread
    override suspend fun <T : SkuDetailRequest> getSkuDetails(request: T): Result<List<SkuDetail>?> = remote.getSkuDetails(request)

    @WorkerThread
    suspend fun consume(sku: String): Result<ConsumeResult?> = remote.consume(sku)
}
