package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName

/**
 * How many owned items and receipts the server deleted.
 */
data class DeletedOwnedItemsCount(
        @SerializedName("owned_items")
        val ownedItems: Int = 0,
        @SerializedName("iap_receipts")
        val iapReceipts: Int = 0
)
