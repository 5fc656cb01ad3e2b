/*
 * Shows a product's badge as an image with individually rounded corners. setProduct either hides
 * the view or picks a badge drawable from the product's badge value. setCorner rebuilds the shape
 * model so each corner gets its own radius. The two setImage overrides just forward to
 * Radiusable's default implementations.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.DrawableRes

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

internal class BadgeImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ShapeableImageView(context, attrs, defStyleAttr), Radiusable, ProductBindable {
    override fun setImage(@DrawableRes imageResId: Int, corner: Radiusable.Corner) {
        super<Radiusable>.setImage(imageResId, corner)
    }

    override fun setImage(url: String?, corner: Radiusable.Corner) {
        super<Radiusable>.setImage(url, corner)
    }

    override fun <T: Product> setProduct(bundle: ProductBundle<T>) {
        // isBadgeInvisible is checked first, and only a view left VISIBLE goes on to pick a
        // drawable.
        visibility = if (bundle.isBadgeInvisible()) GONE else VISIBLE

        if (visibility == VISIBLE) {
            // Any badge value not matched here yields null, and the run branch hides the view
            // again, so the view stays visible only when it has a known badge image.
            when(bundle.product.badge) {
                Product.Badge.Event.value -> R.drawable.product_badge_event
                Product.Badge.Popular.value -> R.drawable.product_badge_popular
                Product.Badge.Recommend.value -> R.drawable.product_badge_recommend
                Product.Badge.Sale.value -> R.drawable.product_badge_sale
                else -> null
            }?.let {
                setImageResource(it)
            } ?: run {
                visibility = GONE
            }
        }
    }

    override fun setCorner(corner: Radiusable.Corner) {
        // toBuilder copies the current shape model, so only the four corner settings change and
        // the other shape settings are kept.
        shapeAppearanceModel = shapeAppearanceModel
                .toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, corner.topLeft)
                .setTopRightCorner(CornerFamily.ROUNDED, corner.topRight)
                .setBottomLeftCorner(CornerFamily.ROUNDED, corner.bottomLeft)
                .setBottomRightCorner(CornerFamily.ROUNDED, corner.bottomRight)
                .build()
    }
}
