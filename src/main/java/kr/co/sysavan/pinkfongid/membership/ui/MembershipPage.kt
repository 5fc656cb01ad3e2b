package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

/**
 * 멤버십 스토어 화면 로직에서 필요한 주요 동작을 모아놓은 인터페이스이다.
 */
interface MembershipPage<T : Product> {

    /**
     * [activity]에서 [requestCode]를 사용해 로그인을 수행한다.
     */
    fun login(activity: Activity, requestCode: Int)

    /**
     * 회원 정보 및 구독 상태를 동기화시키는 기능이다.
     *
     * @param tryCount 회원 정보 및 구독 상태 업데이트를 위한 API 호출을 재시도할 횟수
     */
    fun sync(tryCount: Int)

    /**
     * 회원 정보 및 구독 상태를 동기화시키는 기능이다.
     */
    fun sync()

    /**
     * 멤버십 스토어를 새로고침하는 함수이다.
     */
    fun refreshPage()

    /**
     * [request]에 해당하는 상품을 결제하는 함수이다.
     */
    fun purchase(request: PurchaseRequest)

    /**
     * [bundle]의 상품을 구독하는 함수이다. 사용자가 멤버십 스토어에서 프리미엄 상품 구독 버튼을 클릭했을 때 호출한다. [bundleList]의 다른 상품들과 비교해
     * 구매 가능 여부를 확인한다.
     */
    fun purchaseWithCheck(bundle: ProductBundle<T>, bundleList: List<ProductBundle<T>>)

    /**
     * [product]를 구독하는 시나리오를 수행한다. 만약 사용자가 로그인하지 않았다면 로그인 시나리오를 먼저 거치게 된다.
     */
    fun loginAndPurchase(product: Product)

    /**
     * 멤버십 스토어를 새로고침하고 [sku]를 사용하는 상품을 구독하는 시나리오를 수행한다.
     */
    fun refreshAndPurchase(sku: String)

    /**
     * 개발 중 프리라이브 서버에 접속 중임을 알려줄 수 있는 플래그이다.
     */
    fun setPreLiveMode(isPreLiveMode: Boolean)

    fun isPreLiveMode(): Boolean

    /**
     * 멤버십 스토어에서 사용하는 RG 토큰이다.
     */
    fun getRgToken(): String?
}
