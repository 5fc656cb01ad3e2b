/*
 * Declares the membership operations callers rely on: syncing, fetching, purchasing and locally
 * reading owned items, plus logout, cache clearing and rg token access.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

interface MembershipUseCase {

    fun getRgToken(): String?

    fun clearCache()

    suspend fun sync(): Result<List<OwnedItem>>

    suspend fun logout(): Boolean

    suspend fun fetchOwnedItems(): Result<List<OwnedItem>>

    fun getOwnedItemsFromLocal(): List<OwnedItem>

    /**
     * Generic over PurchaseParams, so callers can pass any subtype and get back the resulting
     * owned-item list.
     */
    suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>>
}
