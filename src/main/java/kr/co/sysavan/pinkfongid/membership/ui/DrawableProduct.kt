package kr.co.sysavan.pinkfongid.membership.ui

/**
 * 멤버십 스토어 화면에 상품 형태로 보여줄 수 있는 객체를 통칭하는 추상 클래스이다.
 *
 * 상속 : [ProductBundle], [FailedProduct], [LoadingProduct]
 */
sealed class DrawableProduct {

    /**
     * 구독 완료/구독 변경 예정/다른 스토어 구독 완료/판매 예정/다른 스토어 구독 변경 예정 등의 이유로 프리미엄 상품 구독 가능 상태를 나타내는 뱃지를
     * 보여줄 수 없는 상태인지 여부를 정의하는 함수이다.
     */
    open fun isBadgeInvisible(): Boolean = false

    /**
     * "원래 가격"을 보여줄 수 없는 상태인지 여부를 정의하는 함수이다.
     */
    open fun isOriginalPriceInvisible(): Boolean = false

    /**
     * 할인율을 보여줄 수 없는 상태인지 여부를 정의하는 함수이다.
     */
    open fun isDiscountRateInvisible(): Boolean = false
}
