package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

/**
 * The product's thumbnail, with the corners it is given.
 */
class ProductImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ShapeableImageView(context, attrs, defStyleAttr), Radiusable {

    /**
     * Keeps the current shape and replaces only the four corners, all rounded; a radius of 0 gives
     * a square corner.
     */
    override fun setCorner(corner: Radiusable.Corner) {
        shapeAppearanceModel = shapeAppearanceModel
                .toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, corner.topLeft)
                .setTopRightCorner(CornerFamily.ROUNDED, corner.topRight)
                .setBottomLeftCorner(CornerFamily.ROUNDED, corner.bottomLeft)
                .setBottomRightCorner(CornerFamily.ROUNDED, corner.bottomRight)
                .build()
    }
}
