/*
 * Wraps MarketManager's callback-based Amazon store calls as suspend functions. Each operation
 * builds a params object whose callback resumes the suspended coroutine with the store's Result,
 * then hands it to marketManager. An exception thrown while suspended, including
 * CancellationException when the caller is cancelled, is caught and returned as an error result
 * instead of being rethrown. Subscription and in-app purchases share one path, and consume always
 * returns an error.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import androidx.annotation.WorkerThread
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

internal class AmazonMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {
  @WorkerThread
  override suspend fun restore(): Result<IAPReceipts> {
    return try {
      // The coroutine stays suspended until the callback fires or the caller is cancelled.
      suspendCancellableCoroutine { continuation ->
        RestoreParams.Amazon.Builder()
          .setCallback {
            continuation.resume(it)
          }
          .setReset(true)
          .build().let { param ->
            marketManager.restoreInappPurchases(param)
          }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Restore maps every exception to HttpRequestTimeout rather than wrapping the exception as
      // the other methods do.
      Result.error(State.HttpRequestTimeout)
    }
  }

  @WorkerThread
  override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
    return purchaseInternal(params)
  }

  @WorkerThread
  override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
    return purchaseInternal(params)
  }

  // Subscriptions and in-app items go through the same Amazon purchase flow.
  private suspend fun purchaseInternal(params: PurchaseParams): Result<IAPReceipts> {
    return try {
      suspendCancellableCoroutine { continuation ->
        MarketPurchaseParams.Amazon(
          params.sku,
          {
            // The callback's receiver is the purchase result, which is passed on unchanged.
            continuation.resume(this)
          }
        ).let { amazonPurchaseParam ->
          marketManager.purchaseInapp(amazonPurchaseParam)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Result.asError(e)
    }
  }

  @WorkerThread
  override suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>> {
    // This check runs outside the try, so a non-Amazon request throws IllegalArgumentException to
    // the caller rather than becoming an error result.
    require(request is SkuDetailRequest.Amazon)
    return try {
      suspendCancellableCoroutine { continuation ->
        SkuDetailParams.Amazon.Builder()
          .setSkuList(request.skuList)
          .setCallback {
            // The SKU detail result from the store is returned as is; an empty skuList is passed
            // through unchecked.
            continuation.resume(it)
          }
          .build().let { param ->
            marketManager.getSkuDetails(param)
          }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Result.asError(e)
    }
  }

  // Consuming is not supported on Amazon.
  override suspend fun consume(sku: String): Result<ConsumeResult> {
    return Result.error(State.UnknownError)
  }
}
