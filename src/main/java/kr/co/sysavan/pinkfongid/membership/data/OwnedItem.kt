package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

/**
 * An item the owner holds; expiresDate is in epoch seconds, null when it never expires.
 */
data class OwnedItem(
        @SerializedName("inapp_id")
        val sku: String,
        @SerializedName("type")
        val type: String? = null,
        @SerializedName("expires_date")
        val expiresDate: Long? = null
)

/**
 * Keeps the items that have not expired; a null list (Gson reads the stored "null") gives an
 * empty one.
 */
internal fun List<OwnedItem>?.filterActive(): List<OwnedItem> {
    /**
     * Milliseconds become seconds to match expiresDate; for example, 1_700_000_000_123 ms gives
     * 1_700_000_000.
     */
    val now = System.currentTimeMillis() / 1000
    /**
     * An item whose expiry equals the current second still counts as active.
     */
    return this?.filter { it.expiresDate == null || it.expiresDate >= now } ?: emptyList()
}
