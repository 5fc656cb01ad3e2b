package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/**
 * Answer of the owned-items calls; the list stays null when the key is absent.
 */
data class OwnedItemResponse(
        @SerializedName("offline_expires_date")
        val offlineExpiresDate: Long,
        @SerializedName("owned_items")
        val ownedItems: List<OwnedItem>?,
        @SerializedName("result")
        val result: Boolean = false,
        @SerializedName("error_msg")
        val errorMsg: String? = null
)
