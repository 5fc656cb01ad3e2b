package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId

/**
 * Interactive store: the total subscription and non-consumable items. A total subscription bound
 * to another id blocks every purchase until that id logs in; an item is only warned about when
 * the current id's total subscription already covers it.
 */
internal class InteractiveProductCaseHandler : ProductCaseHandler<Product.Interactive> {

    override fun check(bundle: ProductBundle<Product.Interactive>, products: List<Product.Interactive>): ProductCaseHandler.Answer {
        val product = bundle.product
        // A product without inApp cannot be checked, so it is an Error before any status.
        if (product.inApp == null) return ProductCaseHandler.Answer.Error

        // The product's own flags come first, so an owned product reads ALREADY_OWNED even when
        // another id holds a total subscription.
        commonImpossible(product)?.let { return ProductCaseHandler.Answer.Impossible(it) }
        // Another id's total subscription blocks the total subscription and every item alike.
        if (products.hasTotalSubsInOtherId()) return ProductCaseHandler.Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID)

        return when (product.type) {
            Product.Interactive.Type.TotalSubs.value -> loginWarningOrPossible(bundle)
            Product.Interactive.Type.NcItem.value -> when {
                // Another id's binding of this item is checked before the current id's coverage.
                product.isBindingNcItemByOtherId -> ProductCaseHandler.Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID)
                products.hasTotalSubsInCurrentId() -> ProductCaseHandler.Answer.Warning(PurchaseStatus.COVERED_BY_TOTAL_SUBS)
                else -> loginWarningOrPossible(bundle)
            }
            else -> ProductCaseHandler.Answer.Error
        }
    }
}

/**
 * The product's own flags that forbid buying it, in the order the stamp shows them; null when none.
 */
internal fun commonImpossible(product: Product): String? = when {
    // The first match wins, so the order here decides which single status is shown.
    product.isSubscribed || product.isReadyForDownUpGrade -> PurchaseStatus.ALREADY_OWNED
    product.isSubscribedFromOtherStores || product.isReadyForDownUpGradeFromOtherStore -> PurchaseStatus.OTHER_STORE
    product.isScheduledSale -> PurchaseStatus.SCHEDULED_SALE
    product.isNotSupportedCountry -> PurchaseStatus.NOT_SUPPORTED_COUNTRY
    else -> null
}

/**
 * Not being logged in only warns; it never blocks the purchase.
 */
internal fun loginWarningOrPossible(bundle: ProductBundle<*>): ProductCaseHandler.Answer =
    if (bundle.isLoggedIn) ProductCaseHandler.Answer.Possible else ProductCaseHandler.Answer.Warning(PurchaseStatus.NOT_LOGGED_IN)
