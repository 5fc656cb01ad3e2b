/*
 * Describes a product by its store id, plus an optional old product id and purchase token, mapped
 * to JSON by Gson.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InApp(
        @Expose
        @SerializedName("inapp_id")
        val sku: String = "",

        @Expose
        @SerializedName("old_inapp_id")
        val oldSku: String? = null,

        @Expose
        @SerializedName("old_purchase_token")
        val oldPurchaseToken: String? = null) {

    /**
     * Google product type strings, separating one-time products from subscriptions.
     */
    enum class GoogleType(val value: String) {
        InApp("inapp"),
        Subs("subs")
    }

    /**
     * Amazon product type strings; value holds the wire form.
     */
    enum class AmazonType(val value: String) {
        Consumable("consumable"),
        Entitled("entitled"),
        Subs("subs")
    }
}
