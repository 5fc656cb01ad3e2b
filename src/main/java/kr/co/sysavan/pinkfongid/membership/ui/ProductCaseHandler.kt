package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product

/**
 * 사용자가 선택한 상품으로 구매를 진행할 때 구매 로직의 실행 여부와 구매 대안 시나리오를 결정하는 인터페이스이다.
 */
internal interface ProductCaseHandler<T : Product> {

    /**
     * 선택된 상품에 대해 구매 가능 여부를 확인하는 함수이다.
     *
     * @param bundle [ProductBundle] 형태로 사용자가 선택한 [Product] 상태
     * @param products 비교 대상이 되는 상품들
     *
     * @return 구매 로직을 실행할 수 있는지 여부
     */
    fun check(bundle: ProductBundle<T>, products: List<T>): Answer

    /**
     * 구매 가능 여부 확인 결과를 나타내는 sealed 클래스이다.
     */
    sealed class Answer {

        /**
         * 선택된 상품에 대한 구매가 가능한 경우
         */
        object Possible : Answer()

        /**
         * 선택된 상품에 대한 구매가 가능하지만 대안처리가 필요한 경우
         */
        data class Warning(val status: String) : Answer()

        /**
         * 선택된 상품에 대한 구매가 불가능하며 대안처리가 필요한 경우
         */
        data class Impossible(val status: String) : Answer()

        /**
         * 구매 가능 여부 확인 중 오류가 발생한 경우
         */
        object Error : Answer()
    }
}
