/*
 * Declares the product-page operations callers rely on: login, purchase, sync and page loading,
 * each except login yielding a ProductPage result, plus login state, cache clearing, rg token and
 * pre-live mode.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface ProductUseCase {

    fun getRgToken(): String?

    fun isLoggedIn(): Boolean

    fun clearCache()

    suspend fun sync(): Result<ProductPage>

    suspend fun getPage(): Result<ProductPage>

    /**
     * Overload taking an explicit access token, which may be null.
     */
    suspend fun getPage(accessToken: String?): Result<ProductPage>

    suspend fun <T : Request> login(request: T)

    suspend fun <T : Request> purchase(request: T): Result<ProductPage>

    fun isPreLiveMode(): Boolean

    fun setPreLiveMode(isPreLiveMode: Boolean)
}
