package kr.co.sysavan.pinkfongid.membership.ui.view

import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide

/**
 * An image view with its own corner radii: the defaults set the corners, then load the drawable
 * or the URL into the view.
 */
interface Radiusable {

    /**
     * Radii in pixels; each defaults to 0, a square corner.
     */
    data class Corner(
        val topLeft: Float = 0f,
        val topRight: Float = 0f,
        val bottomLeft: Float = 0f,
        val bottomRight: Float = 0f
    )

    /**
     * Both overloads set the corner before the image.
     */
    fun setImage(@DrawableRes imageResId: Int, corner: Corner) {
        setCorner(corner)
        (this as ImageView).setImageResource(imageResId)
    }

    fun setImage(url: String?, corner: Corner) {
        setCorner(corner)
        val view = this as ImageView
        Glide.with(view).load(url).into(view)
    }

    fun setCorner(corner: Corner)
}
