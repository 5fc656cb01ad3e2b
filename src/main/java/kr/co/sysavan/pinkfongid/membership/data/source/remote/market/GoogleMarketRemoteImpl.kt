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

/**
 * Google counterpart of AmazonMarketRemoteImpl: each MarketManager call becomes a suspend function
 * that resumes once with the callback's result.
 */
internal class GoogleMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {
  /**
   * Asks for a full restore; the callback's result is handed back unchanged.
   */
  @WorkerThread
  override suspend fun restore(): Result<IAPReceipts> {
    return try {
      // Suspends until the callback fires; a second resume would throw IllegalStateException.
      suspendCancellableCoroutine { continuation ->
        RestoreParams.Google.Builder()
          .setCallback {
            continuation.resume(it)
          }
          .setFullRestore(true)
          .build().let { param ->
            marketManager.restoreInappPurchases(param)
          }
      }
    } catch (e: Exception) {
      // Every exception, including cancellation of the waiting coroutine, is reported as a
      // timeout.
      e.printStackTrace()
      Result.error(State.HttpRequestTimeout)
    }
  }

  @WorkerThread
  override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
    // Any other PurchaseParams throws IllegalArgumentException before the try, not a failure
    // Result.
    require(params is PurchaseParams.Google.Subs)
    return try {
      suspendCancellableCoroutine { continuation ->
        MarketPurchaseParams.Google.Subs.Builder(params.activity)
          .setSku(params.sku)
          .setOldReceipt(params.oldReceipt)
          .setCallback {
            // The callback gets its result as its receiver, so this is the result.
            continuation.resume(this)
          }
          .build().let { param ->
            marketManager.purchaseInapp(param)
          }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Unlike restore, the caught exception is kept in the error.
      Result.asError(e)
    }
  }

  @WorkerThread
  override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
    require(params is PurchaseParams.Google.NonConsume)
    return try {
      suspendCancellableCoroutine { continuation ->
        MarketPurchaseParams.Google.NonConsume.Builder(params.activity)
          .setSku(params.sku)
          .setCallback {
            // Same receiver-style callback as purchaseSubs.
            continuation.resume(this)
          }
          .build().let { param ->
            marketManager.purchaseInapp(param)
          }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Result.asError(e)
    }
  }

  @WorkerThread
  override suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>> {
    // Only SkuDetailRequest.Google is accepted; any other type throws before the try.
    require(request is SkuDetailRequest.Google)
    return try {
      suspendCancellableCoroutine { continuation ->
        SkuDetailParams.Google.Builder()
          .setSkuList(request.skuList)
          .setType(request.type)
          .setCallback {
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

  // An item that is not owned comes back as State.GoogleItemNotOwned from the market manager.
  @WorkerThread
  override suspend fun consume(sku: String): Result<ConsumeResult> {
    return try {
      suspendCancellableCoroutine { continuation ->
        marketManager.consume(sku) {
          // Whatever the market manager reports, success or state, is passed through.
          continuation.resume(it)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      Result.asError(e)
    }
  }
}
