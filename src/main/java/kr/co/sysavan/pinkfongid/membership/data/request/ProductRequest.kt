/*
 * Bundles the values a product request needs. Only token and isPreLive must be given; the rest
 * default from MembershipManager, the current market and the device's default locale language, and
 * these defaults are read each time an instance is created.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

/**
 * @param isPreLive true = test, false = live
 */
data class ProductRequest(
        val token: Token,
        val isPreLive: Boolean,
        val applicationId: String = MembershipManager.applicationId,
        val market: String = Market.current.marketName,
        val lang: String = Locale.getDefault().language
) : Request {
    /**
     * Computed on every read, giving "test" when isPreLive is true and "live" otherwise.
     */
    val preLiveStatus: String
        get() = if (isPreLive) "test" else "live"
}
