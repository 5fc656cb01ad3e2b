/*
 * Builds store-specific purchase requests: Google requests carry an activity, a sku and a product
 * type string, while Amazon requests carry only a sku. Companion factories map a Product to a
 * request, returning null when the product has no in-app entry or, for interactive products, has
 * an unrecognized type.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest : Request {
    sealed class Google : PurchaseRequest() {
        abstract val activity: Activity
        abstract val sku: String
        /**
         * Subs and NcItem default this to the matching InApp.GoogleType value, so callers normally
         * leave it unset.
         */
        abstract val type: String

        data class Subs(
            override val activity: Activity,
            override val sku: String,
            val oldReceipt: OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value
        ) : Google()

        data class NcItem(
            override val activity: Activity,
            override val sku: String,
            override val type: String = InApp.GoogleType.InApp.value
        ) : Google()

        companion object {
            fun create(activity: Activity, product: Product): PurchaseRequest? {
                return when (product) {
                    is Product.Interactive -> createForInteractive(activity, product)
                    is Product.Ptv -> createForPtv(activity, product)
                }
            }

            private fun createForInteractive(activity: Activity, product: Product.Interactive): PurchaseRequest? {
                // Type decides the request: TotalSubs becomes a subscription with an old receipt
                // built from the in-app entry, NcItem becomes a one-time item, and any other type
                // gives null.
                return if (product.inApp != null && product.type == Product.Interactive.Type.TotalSubs.value) {
                    Subs(activity, product.inApp.sku, OldReceipt.Google.create(product.inApp))
                } else if (product.inApp != null && product.type == Product.Interactive.Type.NcItem.value) {
                    NcItem(activity, product.inApp.sku)
                } else {
                    null
                }
            }

            private fun createForPtv(activity: Activity, product: Product.Ptv): PurchaseRequest? {
                // Ptv products with an in-app entry always become subscriptions, whatever their
                // type; a null inApp gives null.
                return product.inApp?.let { inApp ->
                    val oldReceipt = OldReceipt.Google.create(product.inApp)
                    Subs(activity, inApp.sku, oldReceipt)
                }
            }
        }
    }
    data class Amazon(val sku: String) : PurchaseRequest() {
        companion object {
            fun create(product: Product): PurchaseRequest? {
                // Null when either inApp or its sku is null.
                return product.inApp?.sku?.let { sku ->
                    Amazon(sku)
                }
            }
        }
    }
}
