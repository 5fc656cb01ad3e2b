package kr.co.sysavan.pinkfongid.membership.data

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.MembershipManager

/**
 * The store the library runs against; marketName is the {market_name} of every server call.
 */
enum class Market(val marketName: String) {
    GOOGLE_PLAY("google_play"),
    AMAZON("amazon");

    /**
     * INSTANCE throws UninitializedPropertyAccessException if it is read before it is assigned.
     */
    companion object {
        /**
         * Follows the market of MembershipManager.config.
         */
        val current: Market
            get() = when (MembershipManager.config.market) {
                is Config.Market.Amazon -> AMAZON
                // There is no else branch, so a new Config.Market subtype has to be added here.
                Config.Market.Google -> GOOGLE_PLAY
            }

        /**
         * The store billing behind both market remotes, set when MembershipManager starts.
         */
        lateinit var INSTANCE: MarketManager
    }
}
