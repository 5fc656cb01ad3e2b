/*
 * Gson model of the register reply: offline expiry date, owned items from the receipts and
 * overall, result and retryable flags, error message, and rg token.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class RegisterResponse(
        @SerializedName("offline_expires_date")
        val offlineExpiresDate: Long,
        @SerializedName("owned_items_of_receipts")
        val ownedItemsOfReceipts: List<OwnedItem> = emptyList(),
        @SerializedName("owned_items")
        val ownedItems: List<OwnedItem> = emptyList(),
        @SerializedName("result")
        val result: Boolean = false,
        @SerializedName("retryable")
        val retryable: Boolean? = null,
        @SerializedName("error_msg")
        val errorMsg: String? = null,
        @SerializedName("rg_token")
        val rgToken: String? = null
)
