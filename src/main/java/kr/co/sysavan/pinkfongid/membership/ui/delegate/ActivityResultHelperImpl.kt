/*
 * Routes login results back into the product view model and remembers which item to buy once a
 * login started for a purchase succeeds. init must run first: it observes purchaseAfterLogin,
 * stores that item's sku and starts login with the LoginAndPurchase code. performActivityResult
 * then dispatches on the request code. Success either syncs or refreshes and purchases the stored
 * sku, a cancelled login is ignored, and any other failure becomes a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>,
) : ActivityResultHelper {

    /**
     * Stays null when the pending product has no inApp entry, so a successful login then falls
     * back to sync.
     */
    override var skuForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) = with(activity) {
        viewModel.purchaseAfterLogin.observe(this) {
            skuForLoginAfterPurchase = it.inApp?.sku
            viewModel.login(this, RequestCode.LoginAndPurchase.code)
        }
    }

    override fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            // Any other request code is ignored.
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when {
            result.success -> viewModel.sync()
            result.isAuthCancelled() -> return
            else -> activity.toast(result.getErrorDescription(activity))
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when {
            // The let block yields Unit rather than null, so sync runs only when no sku is stored.
            result.success -> skuForLoginAfterPurchase?.let {
                viewModel.refreshAndPurchase(it)
                // Cleared after use so a later successful login with this code does not buy the
                // same item again.
                skuForLoginAfterPurchase = null
            } ?: viewModel.sync()
            result.isAuthCancelled() -> return
            else -> activity.toast(result.getErrorDescription(activity))
        }
    }
}
