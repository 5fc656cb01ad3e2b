package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

import java.util.Locale

/**
 * The store's price of the product with its period ("$4.99 / month"); a placeholder while the
 * price has not come from the store or the product is not sold in this country.
 */
class SalePriceTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        val detail = bundle.product.saleDetail
        // A country that does not sell it shows the placeholder even when a price has come.
        if (detail == null || bundle.product.isNotSupportedCountry) {
            setText(R.string.membership_price_unavailable)
            return
        }
        val period = periodOf(detail)
        // Example: "$4.99 / month"; with no period (Amazon, or an unknown period name) the price
        // stands alone.
        text = if (period.isNullOrEmpty()) detail.price else "${detail.price} / $period"
    }

    private fun periodOf(detail: SkuDetail): String? {
        val language = Locale.getDefault().language
        return when (detail) {
            is SkuDetail.Google -> SkuDetail.Google.SubscriptionPeriod.values()
                .firstOrNull { it.name == detail.subscriptionPeriod }?.getString(context, language)
            is SkuDetail.Amazon -> null
        }
    }
}
