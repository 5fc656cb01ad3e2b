/*
 * Carries sku lists for detail lookups; only the Google variant also carries a product type.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class SkuDetailRequest : Request {
    data class Google(
        val skuList: List<String>,
        val type: String
    ) : SkuDetailRequest()

    data class Amazon(
        val skuList: List<String>
    ) : SkuDetailRequest()

}
