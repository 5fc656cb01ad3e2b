/*
 * Declares the hooks an activity calls to observe the product view model's message, error, retry
 * and dialog streams.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal interface MembershipActivityLiveDataHelper {
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}
