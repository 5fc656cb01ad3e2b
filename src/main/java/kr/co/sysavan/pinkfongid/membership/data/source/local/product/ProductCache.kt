/*
 * Stores one product page and a pre-live flag; the constants are the Storage keys, with separate
 * page keys for the two server kinds.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage

internal interface ProductCache {

    var page: ProductPage?

    var isPreLive: Boolean

    fun clear()

    companion object {
        const val PTV_PRODUCT_PAGE = "ptv_page_v4"
        const val INTERACTIVE_PRODUCT_PAGE = "interactive_page_v4"
        const val PRE_LIVE_MODE = "pre_live_mode_v3"
    }
}
