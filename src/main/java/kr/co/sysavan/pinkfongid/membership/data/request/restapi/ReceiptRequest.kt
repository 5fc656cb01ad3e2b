/*
 * POST request carrying in-app purchase receipts, login state, and market and application
 * identifiers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * The market and application defaults come from global state, read when each instance is built.
 */
internal data class ReceiptRequest(
        override val header: Headers,
        override val body: IAPReceipts?,
        val isLoggedIn: Boolean,
        val marketName: String = Market.current.marketName,
        val applicationId: String = MembershipManager.applicationId
) : PostRequest<IAPReceipts>()
