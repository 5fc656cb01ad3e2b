package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

/**
 * What the store returned for a restore or a purchase, sent unchanged as "receipt_data".
 */
sealed class IAPReceiptData {
    /**
     * Both markets expose their receipts here, so their tokens can be hashed without knowing the
     * market.
     */
    abstract val receipts: List<IAPReceipt>

    data class Google(
            @SerializedName("receipts")
            override val receipts: List<IAPReceipt.Google>
    ) : IAPReceiptData()

    /**
     * Amazon receipts are sent together with the store user id they belong to.
     */
    data class Amazon(
            @SerializedName("user_id")
            val userId: String,
            @SerializedName("receipts")
            override val receipts: List<IAPReceipt.Amazon>
    ) : IAPReceiptData()
}

/**
 * One purchase; token is the store's per-purchase token that toTokenHash hashes.
 */
sealed class IAPReceipt {
    abstract val token: String

    /**
     * For Google Play, purchase_token is the token that gets hashed.
     */
    data class Google(
            @SerializedName("inapp_id")
            val sku: String,
            @SerializedName("purchase_token")
            override val token: String,
            @SerializedName("type")
            val type: String,
            @SerializedName("order_id")
            val orderId: String? = null
    ) : IAPReceipt()

    /**
     * For Amazon, the receipt id plays the role of the purchase token.
     */
    data class Amazon(
            @SerializedName("inapp_id")
            val sku: String,
            @SerializedName("receipt_id")
            override val token: String,
            @SerializedName("type")
            val type: String
    ) : IAPReceipt()
}
