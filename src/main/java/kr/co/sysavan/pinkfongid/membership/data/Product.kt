/*
 * Models store products and helper queries over lists of them. Gson fills the Product fields from
 * server JSON, while saleDetail and originalDetail stay null until mergePrice copies in each
 * SkuDetail whose sku matches a product's inApp or originalPriceInApp sku. allSkus lists exactly
 * those sku ids. The has* helpers return false for a null or empty list and otherwise check
 * whether any product sets the named binding flag.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

fun List<Product>.allSkus(): List<String> {
    if(isEmpty()) return emptyList()

    // Products lacking either entry add nothing here, and duplicates are kept. All main skus come
    // first, so [A(inApp a, original b), B(inApp c)] gives [a, c, b].
    val mainSkus = mapNotNull { it.inApp?.sku }
    val originalPriceSkus = mapNotNull { it.originalPriceInApp?.sku }
    return mainSkus + originalPriceSkus
}

/**
 * Mutates products in place and returns nothing; a null or empty list on either side leaves every
 * product untouched.
 */
fun List<Product>?.mergePrice(items: List<SkuDetail>?) {
    if(this.isNullOrEmpty() || items.isNullOrEmpty()) return
    forEach { product ->
        items.forEach { skuDetail ->
            if(product.inApp?.sku == skuDetail.sku && product.saleDetail == null) {
                product.saleDetail = skuDetail
            }
            else if(product.originalPriceInApp?.sku == skuDetail.sku && product.originalDetail == null) {
                product.originalDetail = skuDetail
            }
        }
    }
}

fun List<Product>?.hasTotalSubs(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByAnyId
    }
}

fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByOtherId
    }
}

fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingTotalSubsByCurrentId
    }
}

fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByAnyId
    }
}

fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByOtherId
    }
}

/**
 * Mixes the Ptv-only other-id flag with the total-subs other-id flag inherited from Product.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByOtherId ||
        it.isBindingTotalSubsByOtherId
    }
}

fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingPtvSubsByCurrentId
    }
}

fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if(this.isNullOrEmpty()) return false
    return any {
        it.isBindingNcItemByOtherId
    }
}

/**
 * Only the inApp sku is compared, so a sku present only as originalPriceInApp yields null; the
 * first match wins.
 */
fun <T: Product> List<T>?.getProduct(sku: String): T? {
    if(this.isNullOrEmpty()) return null
    return firstOrNull {
        it.inApp?.sku == sku
    }
}

/**
 * One store product of a product page: inApp is the sku that is bought, originalPriceInApp the
 * struck-through reference sku. Prices come from the market (mergePrice) and the per-user flags from
 * the server; the price and status fields are not serialized.
 */
sealed class Product {
    @SerializedName("title")
    val title: String? = null
    @SerializedName("order")
    val order: Int = 0
    @SerializedName("badge")
    val badge: String? = null
    @SerializedName("thumbnail")
    val thumbnail: ImageUrl? = null
    @SerializedName("inapp")
    val inApp: InApp? = null
    @SerializedName("original_price_inapp")
    val originalPriceInApp: InApp? = null
    @SerializedName("is_subscribed")
    val isSubscribed: Boolean = false
    @SerializedName("is_ready_for_down_up_grade")
    val isReadyForDownUpGrade: Boolean = false
    @SerializedName("is_subscribed_from_other_stores")
    val isSubscribedFromOtherStores: Boolean = false
    @SerializedName("is_scheduled_sale")
    val isScheduledSale: Boolean = false
    @SerializedName("is_ready_for_down_up_grade_from_other_store")
    val isReadyForDownUpGradeFromOtherStore: Boolean = false
    @SerializedName("is_not_supported_country")
    val isNotSupportedCountry: Boolean = false
    @SerializedName("is_binding_total_subs_by_other_id")
    val isBindingTotalSubsByOtherId: Boolean = false
    @SerializedName("is_binding_total_subs_by_current_id")
    val isBindingTotalSubsByCurrentId: Boolean = false
    /**
     * Derived with no backing field, so Gson never reads it from JSON.
     */
    val isBindingTotalSubsByAnyId: Boolean
        get() = isBindingTotalSubsByOtherId || isBindingTotalSubsByCurrentId

    /**
     * Transient, so Gson skips these fields both ways; their values are set at runtime.
     */
    @Transient
    var saleDetail: SkuDetail? = null
    @Transient
    var originalDetail: SkuDetail? = null
    @Transient
    var purchaseStatus: String? = null

    enum class Badge(val value: String) {
        Event("EVENT"),
        Popular("POPULAR"),
        Recommend("RECOMMEND"),
        Sale("SALE")
    }

    class Ptv : Product() {
        @SerializedName("is_binding_ptv_subs_by_other_id")
        val isBindingPtvSubsByOtherId: Boolean = false
        @SerializedName("is_binding_ptv_subs_by_current_id")
        val isBindingPtvSubsByCurrentId: Boolean = false
        val isBindingPtvSubsByAnyId: Boolean
            get() = isBindingPtvSubsByOtherId || isBindingPtvSubsByCurrentId
    }

    class Interactive : Product() {
        @SerializedName("type")
        val type: String? = null
        @SerializedName("is_binding_nc_item_by_other_id")
        val isBindingNcItemByOtherId: Boolean = false

        enum class Type(val value: String) {
            TotalSubs("TOTAL_SUBS"),
            NcItem("NC_ITEM")
        }
    }
}
