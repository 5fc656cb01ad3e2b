package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.PurchaseStatus

/**
 * Shown for a Warning answer: the purchase may go on, but the user is told why first (the reason is
 * the product's purchaseStatus). Purchase, Cancel, and when the user is not logged in, Log in and
 * purchase.
 */
internal object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {
    internal enum class Case {
        Purchase,
        LoginWhenPurchase,
        Cancel
    }

    /**
     * product is nullable in the type, but show always passes params.product.
     */
    internal data class CallbackData(val case: Case, val product: Product?)

    internal data class Params(
        val context: Context,
        val product: Product,
        val callback: ((CallbackData) -> Unit)? = null
    ) : DialogFactory.Params

    override fun show(params: Params) {
        val status = params.product.purchaseStatus
        // Every button reports through this together with the product, so the caller knows what to
        // buy.
        val answer = { case: Case -> params.callback?.invoke(CallbackData(case, params.product)) }
        AlertDialog.Builder(params.context)
            .setMessage(
                if (status == PurchaseStatus.COVERED_BY_TOTAL_SUBS) R.string.membership_warning_covered_by_total_subs
                else R.string.membership_warning_not_logged_in
            )
            .setPositiveButton(R.string.membership_purchase) { _, _ -> answer(Case.Purchase) }
            .setNegativeButton(R.string.membership_cancel) { _, _ -> answer(Case.Cancel) }
            .apply {
                // Log in and purchase only makes sense when the user is not logged in.
                if (status == PurchaseStatus.NOT_LOGGED_IN) {
                    setNeutralButton(R.string.membership_login_and_purchase) { _, _ -> answer(Case.LoginWhenPurchase) }
                }
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}
