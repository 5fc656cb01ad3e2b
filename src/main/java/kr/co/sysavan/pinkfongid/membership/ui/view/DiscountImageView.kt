/*
 * Shows this image only when the bound product has a discount. It hides itself with GONE when
 * checkDiscountRate returns null; the rate value itself is not displayed.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

internal class DiscountImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), ProductBindable {
    override fun <T: Product> setProduct(bundle: ProductBundle<T>) {
        val rate = bundle.checkDiscountRate()
        visibility= if (rate == null) GONE else VISIBLE
    }
}
