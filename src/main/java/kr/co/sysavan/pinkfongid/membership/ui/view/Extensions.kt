/*
 * Binding and click helpers for the membership views. Product and badge images take their corner
 * radius from product_item_radius, and banners load through Glide with a header drawable on error.
 * URL and header clicks open through CustomTabWebActivity.showKidsLockAndStart or an image dialog.
 * increaseTouchScale widens a view's touch target through its parent.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Banner
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.dialog.DialogDetailImages
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.getString

internal fun ProductImageView.setImage(item: ProductBundle<*>) {
    val radius = getDimens(R.dimen.product_item_radius)
    setImage(
        item.product.thumbnail?.medium,
        Radiusable.Corner(radius, radius)
    )
}

internal fun BadgeImageView.setImage(item: ProductBundle<*>) {
    setProduct(item)
    // setProduct runs before the corner is set, so a hidden badge still gets its top-left radius.
    // Only topLeft is passed by name.
    setCorner(Radiusable.Corner(topLeft = getDimens(R.dimen.product_item_radius)))
}

internal fun ImageView.setBannerImage(imageUrl: ImageUrl?) {
    // A null imageUrl or a null medium loads a null model; with no fallback set, Glide then shows
    // the error drawable, as it does on a failed load.
    Glide.with(this)
        .load(imageUrl?.medium)
        .error(R.drawable.pinkfongplus_header)
        .into(this)
}

/**
 * The string resource is resolved once, when the listener is set, not on each click.
 */
internal fun View.onClickUrlWithKidsLock(@StringRes urlRes: Int) = onClickUrlWithKidsLock(getString(context, urlRes))
internal fun View.onClickUrlWithKidsLock(url: String) {
    setOnClickListener { CustomTabWebActivity.showKidsLockAndStart(it.context, url) }
}

internal fun Activity.handleHeaderClick(header: Banner) {
    when (header) {
        is NavigationHeader -> {
            when (header.kind) {
                NavigationHeader.Kind.Detail.value -> {
                    // A Detail header with null or empty images does nothing. The dialog also
                    // needs a FragmentActivity for its fragment manager, and any other Activity
                    // ignores the click.
                    val images = header.detailImages?.takeIf { it.isNotEmpty() } ?: return
                    if (this is FragmentActivity) {
                        DialogDetailImages(images)
                            .show(supportFragmentManager, null)
                    }
                }
                NavigationHeader.Kind.External.value -> {
                    // An External header without a link is ignored. Other kinds and other Banner
                    // types get no action at all.
                    val link = header.link ?: return
                    CustomTabWebActivity.showKidsLockAndStart(this, link)
                }
            }
        }
    }
}

/**
 * [View.getHitRect] 영역을 [touchArea]만큼 사방으로 넓혀
 * parent의 [TouchDelegate]로 지정하는 확장도우미.
 */
fun View.increaseTouchScale(touchArea: Int) {
    // The view must already have a View parent; a null parent or a parent that is not a View makes
    // this cast throw.
    val parentView = parent as View
    // Posting defers reading the hit rect until the parent's queue runs, after layout has placed
    // this view, instead of reading bounds that may still be empty.
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        // For example, a hit rect of (10,10)-(50,50) with touchArea 8 becomes (2,2)-(58,58).
        rect.top -= touchArea
        rect.bottom += touchArea
        rect.left -= touchArea
        rect.right += touchArea
        // A parent holds only one touch delegate, so calling this on a second child of the same
        // parent replaces the first child's enlarged area.
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}
