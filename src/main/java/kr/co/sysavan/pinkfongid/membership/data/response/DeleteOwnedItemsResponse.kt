/*
 * Gson model of a reply that reports the count of deleted owned items.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteOwnedItemsResponse (
        @Expose
        @SerializedName("deleted_owneditem_count")
        val deletedOwnedItemCount: DeletedOwnedItemsCount
)
