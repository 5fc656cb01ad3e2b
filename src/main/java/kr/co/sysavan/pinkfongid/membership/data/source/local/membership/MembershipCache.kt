/*
 * Holds membership state locally: owned items, rgToken, tokenHash and an offline expiry, with
 * clear() resetting them.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

internal interface MembershipCache {

    var ownedItems: List<OwnedItem>?
    var rgToken: String?
    var tokenHash: String?
    fun isRegister(tokenHash: String): Boolean
    var offlineExpiresDate: Long
    fun clear()
}
