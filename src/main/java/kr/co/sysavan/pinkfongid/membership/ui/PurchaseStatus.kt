package kr.co.sysavan.pinkfongid.membership.ui

/**
 * The status a ProductCaseHandler writes to Product.purchaseStatus with a Warning or Impossible
 * answer; the purchasable and unpurchasable dialogs pick their message from it.
 */
internal object PurchaseStatus {
    /** Warning: the user is not logged in, so the purchase stays on this device's store account. */
    const val NOT_LOGGED_IN = "not_logged_in"
    /** Warning: the current id already holds the total subscription, which covers this product. */
    const val COVERED_BY_TOTAL_SUBS = "covered_by_total_subs"

    /** Impossible: this product is already subscribed or owned, or its change is scheduled. */
    const val ALREADY_OWNED = "already_owned"
    /** Impossible: a subscription of another store covers it. */
    const val OTHER_STORE = "other_store"
    /** Impossible: not on sale yet. */
    const val SCHEDULED_SALE = "scheduled_sale"
    /** Impossible: not sold in this country. */
    const val NOT_SUPPORTED_COUNTRY = "not_supported_country"
    /** Impossible: another id holds the subscription or the item; logging in with it resolves it. */
    const val OWNED_BY_OTHER_ID = "owned_by_other_id"
}
