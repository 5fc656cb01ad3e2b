/*
 * Declares the store operations that a market backend must provide, each as a suspend call
 * returning a Result. Callers get failures as error results and never see the store's callbacks.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface MarketRemote {

  suspend fun restore(): Result<IAPReceipts>

  /**
   * Accepts any Request subtype; the Amazon implementation accepts only SkuDetailRequest.Amazon.
   */
  suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>>

  suspend fun consume(sku: String): Result<ConsumeResult>

  suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts>

  suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts>
}
