/*
 * Turns the product view model's LiveData streams into toasts and dialogs on a FragmentActivity,
 * and routes the user's dialog choices back into view model calls. Each observe method registers
 * one observer tied to the activity's lifecycle, so calling one twice adds a second observer.
 * Error states map to a retry dialog for HTTP and unknown errors, fixed toasts for known billing
 * failures, and nothing for a purchase the user cancelled. Choosing Purchase in the purchasable
 * dialog builds a request for the current market and starts the purchase from inside a KidsLock
 * callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class MembershipActivityLiveDataHelperImpl<T : Product>(
    val activity: FragmentActivity,
    val viewModel: ProductViewModel<T>
) : MembershipActivityLiveDataHelper {

    override fun observeMessage() {
        viewModel.message.observe(activity) {
            activity.toast(it)
        }
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity) {
            activity.toast(it)
        }
    }

    override fun observeRestoreError() {
        // restoreError carries a state and a second value. Choosing Retry in its dialog passes
        // that value back to sync.
        viewModel.restoreError.observe(activity) {
            StateDialogFactory.show(
                StateDialogFactory.Params(activity, it.first) { case ->
                    if (case == StateDialogFactory.Case.Retry) viewModel.sync(it.second)
                }
            )
        }
    }

    override fun observeRetry() {
        viewModel.retryOver.observe(activity) {
            StateDialogFactory.show(
                StateDialogFactory.Params(activity, State.RetryOver)
            )
        }
    }

    override fun observeError() {
        viewModel.error.observe(activity) {
            when {
                // HTTP and unknown errors get a retry dialog whose Retry calls sync(1), unlike the
                // restore path, which reuses its own value.
                it.isHttpError() || it == State.UnknownError -> {
                    StateDialogFactory.show(
                        StateDialogFactory.Params(activity, it) { case ->
                            if (case == StateDialogFactory.Case.Retry) viewModel.sync(1)
                        }
                    )
                }
                it == State.InvalidItem -> {
                    activity.toast(getString(activity, R.string.membership_item_unavailable))
                }
                it == State.GoogleBillingUnavailable -> {
                    activity.toast(getString(activity, R.string.membership_googleplay_disconnected))
                }
                it == State.AmazonBillingFailed -> {
                    activity.toast(getString(activity, R.string.amazon_billing_failed))
                }
                it == State.PurchaseUserCanceled -> {
                    // do nothing.
                }
                else -> {
                    // In test mode the raw state replaces the localized message, so the toast
                    // reads "Handle purchase Error" followed by the state's string form.
                    val messageForTest = if (MembershipManager.isTest) "Handle purchase Error $it" else null
                    activity.toast(messageForTest ?: getString(activity, R.string.membership_unknown_error))
                }
            }
        }
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity) {
            // Only the Purchase and LoginWhenPurchase choices lead anywhere, and every other case
            // is ignored.
            val params = PurchasableDialogFactory.Params(activity, it) { data ->
                when (data.case) {
                    PurchasableDialogFactory.Case.Purchase -> handlePurchase(data.product)
                    PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(data.product)
                    else -> Unit
                }
            }
            PurchasableDialogFactory.show(params)
        }
    }

    private fun handlePurchase(product: Product?) {
        // A null product stops here with an error toast, and no request is built.
        if (product == null) {
            val messageForTest = if (MembershipManager.isTest) "Product Null When Purchase" else null
            activity.toast(messageForTest ?: getString(activity, R.string.membership_unknown_error))
            return
        }

        // Builds the request for the current store. Markets other than Google Play and Amazon
        // throw NotImplementedError.
        val purchaseRequestParams = when (Market.current) {
            Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
            Market.AMAZON -> PurchaseRequest.Amazon.create(product)
            else -> throw NotImplementedError()
        }

        // A null request from either factory stops the purchase with a generic error toast.
        if (purchaseRequestParams == null) {
            activity.toast(R.string.membership_unknown_error)
            return
        }

        // The purchase call sits in the callback given to KidsLock, so it runs only when KidsLock
        // invokes it, not when the lock is shown.
        KidsLock(activity, {
            viewModel.purchase(purchaseRequestParams)
        }).show()
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        // A null product gets the same error toast as handlePurchase instead of starting login.
        if (product != null) {
            viewModel.loginAndPurchase(product)
        } else {
            val messageForTest = if (MembershipManager.isTest) "Product Null When Purchase" else null
            activity.toast(messageForTest ?: getString(activity, R.string.membership_unknown_error))
        }
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity) {
            val params = UnPurchasableDialogFactory.Params(activity, it) { case ->
                when (case) {
                    // Login from this dialog uses the plain Login request code, so a successful
                    // result only syncs and never buys anything.
                    UnPurchasableDialogFactory.Case.Login -> viewModel.login(activity, RequestCode.Login.code)
                    else -> Unit
                }
            }
            UnPurchasableDialogFactory.show(params)
        }
    }
}
