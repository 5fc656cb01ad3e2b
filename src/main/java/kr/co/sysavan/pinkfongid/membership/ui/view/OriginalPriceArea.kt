/*
 * A horizontal row that shows a product's struck-through original price, a discount rate and a
 * down icon. The three children are added once in init and all start GONE. setProduct first picks
 * the row's own visibility from the bundle's product. Only when the row is VISIBLE does it hand
 * the same bundle to each child, so a hidden row keeps whatever its children last showed.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.util.getDimensInDp
import kr.co.sysavan.pinkfongid.membership.util.getDimens

class OriginalPriceArea @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), ProductBindable {

    /**
     * Starts GONE so it takes no room until its own setProduct decides; on the return branches of
     * that method it stays GONE.
     */
    private val originalPriceTextView = OriginalPriceTextView(context).apply {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            marginEnd = getDimens(R.dimen.product_item_original_price_margin_end).toInt()
        }
        includeFontPadding = false
        setTextColor(ContextCompat.getColor(context, R.color.colorSteel))
        textSize = getDimensInDp(R.dimen.product_item_original_price_text_size)
        gravity = Gravity.CENTER
        visibility = GONE
    }

    private val discountRateTextView = DiscountRateTextView(context).apply {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            marginEnd = getDimens(R.dimen.product_item_discount_rate_margin_end).toInt()
        }
        includeFontPadding = false
        setTextColor(ContextCompat.getColor(context, R.color.colorHotPink2))
        textSize = getDimensInDp(R.dimen.product_item_discount_rate_text_size)
        // Passing the current typeface keeps its family and changes only the weight to bold.
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        visibility = GONE
    }

    private val discountImageView = DiscountImageView(context).apply {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        gravity = Gravity.CENTER
        scaleType = ImageView.ScaleType.FIT_XY
        setImageResource(R.drawable.icon_down)
        visibility = GONE
    }

    /**
     * The addView order fixes the left-to-right order: price, then rate, then icon.
     */
    init {
        orientation = HORIZONTAL

        addView(originalPriceTextView)
        addView(discountRateTextView)
        addView(discountImageView)
    }

    /**
     * INVISIBLE rather than GONE keeps the row's space in the parent layout. For example, a
     * supported country with a non-null originalDetail gives VISIBLE, and the children are bound.
     */
    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        visibility = if (bundle.product.isNotSupportedCountry) {
            INVISIBLE
        } else {
            if (bundle.product.originalDetail == null) {
                INVISIBLE
            } else {
                VISIBLE
            }
        }
        // Checking the value just assigned means children are never bound for an unsupported
        // country or a missing originalDetail.
        if (visibility == VISIBLE) {
            setChild(bundle)
        }
    }

    private fun setChild(bundle: ProductBundle<*>) {
        originalPriceTextView.setProduct(bundle)
        discountRateTextView.setProduct(bundle)
        discountImageView.setProduct(bundle)
    }
}
