package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

/**
 * 사용자의 로그인 여부와 함께 프리미엄 상품에 대한 정보를 담고 있는 클래스이다.
 *
 * @property [product] [Product] 타입의 상품 정보
 * @property [isLoggedIn] 사용자의 로그인 여부
 */
sealed class ProductBundle<T : Product> : DrawableProduct() {

    abstract val product: T

    abstract val isLoggedIn: Boolean

    data class Interactive(override val product: Product.Interactive, override val isLoggedIn: Boolean) : ProductBundle<Product.Interactive>() {

        /**
         * Unlike the price and rate checks, the badge also hides for own-store subscriptions and
         * pending down/upgrades.
         */
        override fun isBadgeInvisible(): Boolean = product.isSubscribed || product.isReadyForDownUpGrade ||
            product.isSubscribedFromOtherStores || product.isScheduledSale || product.isReadyForDownUpGradeFromOtherStore

        /**
         * An unsupported country hides the original price but not the discount rate.
         */
        override fun isOriginalPriceInvisible(): Boolean = product.isScheduledSale || product.isSubscribedFromOtherStores ||
            product.isReadyForDownUpGradeFromOtherStore || product.isNotSupportedCountry

        override fun isDiscountRateInvisible(): Boolean = product.isSubscribedFromOtherStores || product.isScheduledSale ||
            product.isReadyForDownUpGradeFromOtherStore
    }

    data class Ptv(override val product: Product.Ptv, override val isLoggedIn: Boolean) : ProductBundle<Product.Ptv>() {

        override fun isBadgeInvisible(): Boolean = product.isSubscribed || product.isReadyForDownUpGrade ||
            product.isSubscribedFromOtherStores || product.isScheduledSale || product.isReadyForDownUpGradeFromOtherStore

        override fun isOriginalPriceInvisible(): Boolean = product.isScheduledSale || product.isSubscribedFromOtherStores ||
            product.isReadyForDownUpGradeFromOtherStore || product.isNotSupportedCountry

        override fun isDiscountRateInvisible(): Boolean = product.isScheduledSale || product.isSubscribedFromOtherStores ||
            product.isReadyForDownUpGradeFromOtherStore
    }

    /**
     * 할인율을 보여줄 수 있는 상태인지 확인한 뒤 할인율을 돌려주는 함수이다.
     *
     * @return 상품 할인율. 보여줄 수 없는 상태이거나 1 이상 100 이하가 아니라면, null을 리턴한다.
     */
    fun checkDiscountRate(): Int? {

        // Hidden-rate states return null before any price math, so a valid rate is never shown for
        // them.
        if (isDiscountRateInvisible()) {
            return null
        }

        // The range check drops negatives (sale price above original) and zero (no discount), so
        // neither is shown as a rate.
        return getDiscountRate()?.takeIf { it in 1..100 }
    }

    /**
     * 구글 플레이에서 받은 판매 가격과 원래 가격을 비교해 할인율을 계산하는 함수이다.
     *
     * @return 계산된 할인율. 단, 판매 상품 정보([product]`.saleDetail`), 원래 가격 정보([product]`.originalDetail`) 중 하나라도 없거나
     * 구글 플레이 상품 정보가 아니라면 null을 리턴한다.
     */
    private fun getDiscountRate(): Int? {

        val saleDetail = product.saleDetail ?: return null
        val originalDetail = product.originalDetail ?: return null

        // A rate is computed only when both sale and original details are Google, so both prices
        // share the micros unit.
        return if (saleDetail is SkuDetail.Google) {

            val saleAmount = saleDetail.priceAmountMicros
            if (originalDetail is SkuDetail.Google) {

                val originalAmount = originalDetail.priceAmountMicros
                ((originalAmount - saleAmount).toFloat() / originalAmount * 100).toInt()
            } else {
                null
            }
        } else {
            null
        }
    }
}
