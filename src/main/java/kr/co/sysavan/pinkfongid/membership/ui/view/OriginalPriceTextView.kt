/*
 * Shows a product's original price with a strikethrough line. The view becomes INVISIBLE when the
 * bundle asks for it, and VISIBLE once the price text is set.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

class OriginalPriceTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        visibility = when {
            bundle.isOriginalPriceInvisible() -> INVISIBLE
            // These return branches leave the method before the when result is assigned, so the
            // visibility stays unchanged.
            bundle.product.originalDetail == null -> return
            bundle.product.originalDetail?.price == null -> return
            else -> {
                text = bundle.product.originalDetail?.price
                // OR-ing the flag keeps any paint flags that are already set.
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                VISIBLE
            }
        }
    }
}
