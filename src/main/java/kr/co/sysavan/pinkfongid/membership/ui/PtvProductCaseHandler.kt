package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.hasAnySubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId

/**
 * Pinkfong TV store: every product is a subscription. A TV or total subscription bound to another
 * id blocks the purchase until that id logs in; the current id's total subscription already
 * covers TV, so buying is only warned about. A TV subscription of the current id may change plan.
 */
internal class PtvProductCaseHandler : ProductCaseHandler<Product.Ptv> {

    override fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>): ProductCaseHandler.Answer {
        val product = bundle.product
        // A product without inApp cannot be checked, so it is an Error before any status.
        if (product.inApp == null) return ProductCaseHandler.Answer.Error

        // The product's own flags take precedence over which id holds a subscription.
        commonImpossible(product)?.let { return ProductCaseHandler.Answer.Impossible(it) }
        return when {
            // Any subscription of another id blocks, and this is checked before the current id's
            // total subscription.
            products.hasAnySubsInOtherId() -> ProductCaseHandler.Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID)
            products.hasTotalSubsInCurrentId() -> ProductCaseHandler.Answer.Warning(PurchaseStatus.COVERED_BY_TOTAL_SUBS)
            else -> loginWarningOrPossible(bundle)
        }
    }
}
