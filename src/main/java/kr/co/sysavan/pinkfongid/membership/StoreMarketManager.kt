package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.stubs.store.BillingStore

/**
 * MarketManager over the device's billing store, for Google and Amazon params: builds the receipts
 * and sku details of each market and maps the store's answers to State.
 */
internal class StoreMarketManager(private val store: BillingStore) : MarketManager {

    override fun restoreInappPurchases(params: RestoreParams) {
        val callback = params.callback ?: return
        val response = store.queryPurchases()
        if (response.code != BillingStore.OK) {
            callback(Result.error(stateOf(response.code, params is RestoreParams.Amazon)))
            return
        }
        callback(Result.success(when (params) {
            is RestoreParams.Google -> googleReceipts(response.data)
            is RestoreParams.Amazon -> amazonReceipts(response.data)
        }))
    }

    override fun purchaseInapp(params: MarketPurchaseParams) {
        val response = when (params) {
            is MarketPurchaseParams.Google.Subs ->
                store.purchase(params.sku, params.type, params.oldReceipt?.purchaseToken)
            is MarketPurchaseParams.Google -> store.purchase(params.sku, params.type)
            is MarketPurchaseParams.Amazon -> store.purchase(params.sku, InApp.AmazonType.Entitled.value)
        }
        val purchase = response.data
        val result: Result<IAPReceipts> = if (response.code != BillingStore.OK || purchase == null) {
            Result.error(stateOf(response.code, params is MarketPurchaseParams.Amazon))
        } else if (params is MarketPurchaseParams.Amazon) {
            Result.success(amazonReceipts(listOf(purchase)))
        } else {
            // Every purchase of the store account, as a restore answers, so one owner keeps them all
            Result.success(googleReceipts(store.queryPurchases().data))
        }
        params.callback?.invoke(result)
    }

    override fun getSkuDetails(params: SkuDetailParams) {
        val callback = params.callback ?: return
        val response = when (params) {
            is SkuDetailParams.Google -> store.querySkuDetails(params.skuList, params.type)
            is SkuDetailParams.Amazon -> store.querySkuDetails(params.skuList, InApp.AmazonType.Entitled.value)
        }
        if (response.code != BillingStore.OK) {
            callback(Result.error(stateOf(response.code, params is SkuDetailParams.Amazon)))
            return
        }
        callback(Result.success(response.data.map {
            when (params) {
                is SkuDetailParams.Google -> SkuDetail.Google(
                    price = it.price,
                    priceAmountMicros = it.priceMicros,
                    priceCurrencyCode = "USD",
                    sku = it.sku,
                    type = it.type
                )
                is SkuDetailParams.Amazon -> SkuDetail.Amazon(it.sku, it.price, it.type)
            }
        }))
    }

    override fun consume(sku: String, callback: (Result<ConsumeResult>) -> Unit) {
        val owned = store.queryPurchases()
        if (owned.code != BillingStore.OK) {
            callback(Result.error(stateOf(owned.code, false)))
            return
        }
        val purchase = owned.data.firstOrNull { it.sku == sku }
            ?: return callback(Result.error(State.GoogleItemNotOwned))
        val code = store.consume(purchase.token)
        callback(if (code == BillingStore.OK) {
            Result.success(ConsumeResult.Google(purchase.token, code))
        } else {
            Result.error(stateOf(code, false))
        })
    }

    private fun googleReceipts(purchases: List<BillingStore.Purchase>) =
        IAPReceipts.Google(IAPReceiptData.Google(purchases.map {
            IAPReceipt.Google(it.sku, it.token, it.type, it.orderId)
        }))

    private fun amazonReceipts(purchases: List<BillingStore.Purchase>) =
        IAPReceipts.Amazon(IAPReceiptData.Amazon(BillingStore.USER_ID, purchases.map {
            IAPReceipt.Amazon(it.sku, it.token, it.type)
        }))

    private fun stateOf(code: Int, isAmazon: Boolean): State = when (code) {
        BillingStore.USER_CANCELED -> State.PurchaseUserCanceled
        BillingStore.ITEM_UNAVAILABLE -> State.InvalidItem
        BillingStore.ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
        BillingStore.ITEM_NOT_OWNED -> State.GoogleItemNotOwned
        BillingStore.BILLING_UNAVAILABLE ->
            if (isAmazon) State.AmazonBillingLoggedOut else State.GoogleBillingUnavailable
        else -> if (isAmazon) State.AmazonBillingFailed else State.UnknownError
    }
}
