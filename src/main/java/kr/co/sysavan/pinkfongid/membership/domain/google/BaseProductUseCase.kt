/*
 * Loads the Google Play product page and turns market purchases or stored receipts into
 * server-side owned items by combining four repositories. Purchase and sync follow the same path:
 * get an owned-item call from the market, refresh the access token only for a logged-in user, send
 * it in a ReceiptRequest to the owned-item repository, then reload the page with that token. The
 * pre-live flag is kept in the product repository and is read each time a page request is built.
 * Whenever a step fails, its Result.Error is returned unchanged and the remaining steps are
 * skipped.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : ProductUseCase {

    override fun isPreLiveMode(): Boolean = productRepository.isPreLiveMode

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.isPreLiveMode = isPreLiveMode
    }

    override fun isLoggedIn(): Boolean = userRepository.isLoggedIn

    override fun getRgToken(): String? = ownedItemRepository.rgToken

    override fun clearCache() {
        productRepository.clearCache()
    }

    /**
     * Refreshes the token first and delegates to getPage(accessToken). Both callbacks return from
     * this function, so the throw below is reached only if the refresh result invokes neither
     * callback.
     */
    override suspend fun getPage(): Result<ProductPage> {
        userRepository
            .refreshToken(null)
            .onSuccess {
                return getPage(accessToken = it)
            }
            .onFailure {
                return it
            }

        throw RuntimeException()
    }

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        // The access token may be null. The rgToken is always read from the owned-item repository
        // at call time.
        val token = Token(accessToken = accessToken, rgToken = ownedItemRepository.rgToken)
        val request = ProductRequest(token, productRepository.isPreLiveMode)

        // Every call asks for a forced refresh, including the reloads at the end of purchase and
        // sync.
        return productRepository.fetchPage(request, forceRefresh = true)
    }

    override suspend fun <T : Request> login(request: T) { userRepository.login(request) }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Throws IllegalArgumentException for any non-Google request. After this check the smart
        // cast lets the when below cover only Subs and NcItem.
        require(request is PurchaseRequest.Google)
        val parameter = when (request) {
            is PurchaseRequest.Google.Subs -> {
                // Subscriptions also carry the old receipt into the params. Non-consumables set
                // only the sku.
                PurchaseParams.Google.Subs.Builder(request.activity)
                    .setSku(request.sku)
                    .setOldReceipt(request.oldReceipt)
                    .build()
            }
            is PurchaseRequest.Google.NcItem -> {
                PurchaseParams.Google.NonConsume.Builder(request.activity)
                    .setSku(request.sku)
                    .build()
            }
        }

        // If the market purchase fails, its error is returned before any token refresh or server
        // call.
        var ownedItemCall =
            when (val billingResult = marketRepository.purchase(parameter)) {
                is Result.Success -> billingResult.data
                is Result.Error -> return billingResult
            }

        var accessToken: String? = null
        // For a logged-out user no refresh happens. The access token stays null and the receipt
        // request is flagged as not verified by access token.
        val isAccessTokenForVerified = userRepository.isLoggedIn
        if (isAccessTokenForVerified) {
            userRepository
                .refreshToken(null)
                .onSuccess {
                    accessToken = it
                }
                .onFailure {
                    return it
                }
        }

        val headers = Headers(accessToken = accessToken)
        val orderRequest = ReceiptRequest(headers, ownedItemCall, isAccessTokenForVerified)

        // If the receipt succeeds, the page is reloaded with the same token. A logged-out user
        // therefore gets a page built with a null access token.
        return when (val orderResult = ownedItemRepository.fetchReceipt(orderRequest)) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> orderResult
        }
    }

    override suspend fun sync(): Result<ProductPage> {
        // Unlike purchase, a market failure here is not returned directly. It goes to the fallback
        // below, which may still produce a page.
        var ownedItemCall =
            when (val billingResult = marketRepository.fetchReceipt()) {
                is Result.Success -> billingResult.data
                is Result.Error -> return syncIfLoggedOutToGooglePlay(billingResult)
            }

        var accessToken: String? = null
        val isAccessTokenForVerified = userRepository.isLoggedIn
        if (isAccessTokenForVerified) {
            userRepository
                .refreshToken(null)
                .onSuccess {
                    accessToken = it
                }
                .onFailure {
                    return it
                }
        }

        val headers = Headers(accessToken = accessToken)
        val orderRequest = ReceiptRequest(headers, ownedItemCall, isAccessTokenForVerified)

        return when (val orderResult = ownedItemRepository.fetchReceipt(orderRequest)) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> orderResult
        }
    }

    // For a logged-in user whose Google billing is unavailable, syncs from the server-side owned items instead.
    private suspend fun syncIfLoggedOutToGooglePlay(error: Result.Error): Result<ProductPage> {
        // A logged-out user gets the original market error back, whatever its state.
        if (!userRepository.isLoggedIn) return error
        // Only the billing-unavailable state triggers the server-side fallback. Every other error
        // passes through unchanged.
        if (error.error != State.GoogleBillingUnavailable) return error

        var accessToken: String? = null
        userRepository
            .refreshToken(null)
            .onSuccess {
                accessToken = it
            }
            .onFailure {
                return it
            }

        val request = OwnedItemRequest(header = Headers(accessToken = accessToken))
        // This reads owned items from the server instead of sending a receipt. On success the page
        // is reloaded with the refreshed token.
        return when (val ownedItemResult =ownedItemRepository.fetchOwnedItem(request)) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> ownedItemResult
        }
    }
}
