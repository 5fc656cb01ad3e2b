/*
 * GET parameters for fetching owned items, with an optional rg token plus market and application
 * identifiers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * When a caller omits them, the market name and application id are read from Market.current and
 * MembershipManager at construction time.
 */
internal data class OwnedItemRequest(
        override val header: Headers,
        override val queryMap: Map<String, String>? = null,
        val rgToken: String? = null,
        val marketName: String = Market.current.marketName,
        val applicationId: String = MembershipManager.applicationId
) : GetRequest()
