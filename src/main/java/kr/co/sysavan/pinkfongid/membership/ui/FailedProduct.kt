/*
 * Failure placeholder drawn as a store product with an image; getDefault supplies three identical
 * placeholders.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.R

internal class FailedProduct(val failImgResId: Int = R.drawable.product_fail_img) : DrawableProduct() {

    companion object {

        fun getDefault(): List<FailedProduct> = listOf(FailedProduct(), FailedProduct(), FailedProduct())
    }
}
