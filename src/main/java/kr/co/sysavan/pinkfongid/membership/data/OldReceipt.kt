package kr.co.sysavan.pinkfongid.membership.data

/**
 * The earlier purchase a new subscription replaces (up- or downgrade).
 */
sealed class OldReceipt {
    data class Google(val sku: String, val purchaseToken: String) : OldReceipt() {
        companion object {
            /**
             * Null unless the InApp carries both the old sku and the old purchase token.
             */
            fun create(inApp: InApp?): Google? {
                // After this line inApp is smart-cast to non-null, so the token needs no further
                // null check.
                val sku = inApp?.oldSku ?: return null
                val token = inApp.oldPurchaseToken ?: return null
                return Google(sku, token)
            }
        }
    }
}
