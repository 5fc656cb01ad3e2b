/*
 * Shows the bound product's discount rate followed by a percent sign, so a rate of 30 becomes
 * "30%". It hides itself with GONE when checkDiscountRate returns null.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

internal class DiscountRateTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {
    override fun <T: Product> setProduct(bundle: ProductBundle<T>) {
        val rate = bundle.checkDiscountRate()
        // With a null rate the text is left as it was, since the view is hidden anyway.
        rate?.let { text = "$it%" }
        visibility= if (rate == null) GONE else VISIBLE
    }
}
