/*
 * Forwards every MembershipActivityLiveDataHelper call to the wrapped helper through Kotlin
 * interface delegation.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal class ActivityLiveDataDelegate(
    private val helper: MembershipActivityLiveDataHelper
) : MembershipActivityLiveDataHelper by helper
