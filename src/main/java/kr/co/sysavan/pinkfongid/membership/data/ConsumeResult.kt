/*
 * Wraps a Google consume outcome: token, response code, optional message.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {
    data class Google(val purchaseToken: String?, val responseCode: Int, val debugMessage: String? = null) : ConsumeResult()
}
