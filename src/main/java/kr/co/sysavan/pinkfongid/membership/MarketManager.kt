package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * The store billing of a market. Results come back only through the callback inside each params
 * object, exactly once per call.
 */
interface MarketManager {
    fun restoreInappPurchases(params: RestoreParams)

    fun purchaseInapp(params: MarketPurchaseParams)

    fun getSkuDetails(params: SkuDetailParams)

    fun consume(sku: String, callback: (Result<ConsumeResult>) -> Unit)
}
