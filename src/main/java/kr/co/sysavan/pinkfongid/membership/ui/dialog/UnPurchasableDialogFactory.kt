package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.PurchaseStatus

/**
 * Shown for an Impossible answer, with the reason from the product's purchaseStatus. When another
 * id holds the purchase, Log in is offered beside Confirm.
 */
internal object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {
    /**
     * The dialog is not cancelable, so back does not dismiss it without one of these.
     */
    internal enum class Case {
        Login,
        Confirm
    }

    internal data class Params(
        val context: Context,
        val product: Product,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params

    override fun show(params: Params) {
        val status = params.product.purchaseStatus
        AlertDialog.Builder(params.context)
            .setMessage(
                when (status) {
                    PurchaseStatus.ALREADY_OWNED -> R.string.membership_impossible_already_owned
                    PurchaseStatus.OTHER_STORE -> R.string.membership_impossible_other_store
                    PurchaseStatus.SCHEDULED_SALE -> R.string.membership_impossible_scheduled_sale
                    PurchaseStatus.OWNED_BY_OTHER_ID -> R.string.membership_impossible_owned_by_other_id
                    else -> R.string.membership_item_unavailable
                }
            )
            .setPositiveButton(R.string.membership_confirm) { _, _ -> params.callback?.invoke(Case.Confirm) }
            .apply {
                // Login is offered only when logging in with the other id can resolve it.
                if (status == PurchaseStatus.OWNED_BY_OTHER_ID) {
                    setNeutralButton(R.string.membership_login) { _, _ -> params.callback?.invoke(Case.Login) }
                }
            }
            .setCancelable(false)
            .create()
            .showAndHideSystemUI()
    }
}
