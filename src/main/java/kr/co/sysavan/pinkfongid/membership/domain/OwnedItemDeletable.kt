/*
 * Declares deletion of a user's owned-item records, with a nested Google variant that also deletes
 * with consumption of a given sku.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface OwnedItemDeletable {

    /**
     * 보유 정보 삭제
     */
    suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse>

    interface Google : OwnedItemDeletable {
        // Google implementers must supply both this and the inherited deleteOwnedItems.
        suspend fun deleteOwnedItemsWithConsume(sku: String): Result<DeleteOwnedItemsResponse>
    }
}
