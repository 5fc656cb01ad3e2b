/*
 * Declares the owned-item operations: a list read without suspending, a cache that can be cleared,
 * a check of whether a receipt is registered, and suspending request-based calls to fetch
 * receipts, fetch owned items and delete them, each returning a Result.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface OwnedItemRepository {
    val rgToken: String?
    fun getFromLocal(): List<OwnedItem>

    fun clearCache()

    fun isRegister(iapReceipts: IAPReceipts): Boolean

    suspend fun <T : Request> fetchReceipt(request: T): Result<List<OwnedItem>?>

    suspend fun <T : Request> fetchOwnedItem(request: T): Result<List<OwnedItem>?>

    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>
}
