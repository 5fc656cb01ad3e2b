/*
 * Handles Amazon product pages, purchases and receipt syncs for the membership backend. A purchase
 * or sync takes its receipts from the market repository, refreshes the user's token only when the
 * user is logged in, sends the receipts through the owned-item repository, and then reloads the
 * product page with the same token. The pre-live flag lives on the product repository and is read
 * again each time a page request is built, so setting it affects only later page loads.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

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

/**
 * this product usecase is implementation for `AMAZON` OpenMarket.
 */
open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : ProductUseCase {

    override fun isPreLiveMode(): Boolean = productRepository.isPreLiveMode

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.isPreLiveMode = isPreLiveMode
    }
    override fun isLoggedIn(): Boolean = userRepository.isLoggedIn
    override fun getRgToken(): String? = ownedItemRepository.rgToken

    override fun clearCache() = productRepository.clearCache()

    /**
     * Builds the request from the given access token, which may be null, plus the rg token held by
     * the owned-item repository and the current pre-live flag; the fetch is always asked with
     * true.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val request = ProductRequest(
            Token(accessToken, ownedItemRepository.rgToken),
            productRepository.isPreLiveMode
        )

        return productRepository.fetchPage(request, true)
    }

    /**
     * Refreshes the token first; a non-success refresh result is handed back as the page result
     * without any page fetch.
     */
    override suspend fun getPage(): Result<ProductPage> {
        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) return tokenResult as Result.Error

        return getPage(tokenResult.data)
    }

    override suspend fun <T : Request> login(request: T) { userRepository.login(request) }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Any other request type fails here with IllegalArgumentException; passing the check also
        // smart-casts the request so its sku can be read.
        require(request is PurchaseRequest.Amazon)

        val params = PurchaseParams.Amazon(request.sku)
        // A failed market purchase ends the call without contacting the backend.
        val receipts = when (val purchaseResult = marketRepository.purchase(params)) {
            is Result.Success -> purchaseResult.data
            is Result.Error -> return purchaseResult
        }

        val loggedIn = userRepository.isLoggedIn
        // Logged-out users skip the refresh and send receipts with a null header token, with
        // loggedIn passed as false.
        val token = if (loggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else {
            null
        }
        val receiptRequest = ReceiptRequest(Headers(token), receipts, loggedIn)

        // The page is reloaded only after the receipts are accepted, and it reuses the token
        // refreshed above rather than refreshing again.
        return when (val receiptResult = ownedItemRepository.fetchReceipt(receiptRequest)) {
            is Result.Success -> getPage(token)
            is Result.Error -> receiptResult
        }
    }

    override suspend fun sync(): Result<ProductPage> {
        val marketResult = marketRepository.fetchReceipt()
        // A failed market fetch is not returned directly; it goes through the fallback below,
        // which may still load a page.
        if (marketResult !is Result.Success) return syncIfLoggedOutToAmazon(marketResult as Result.Error)

        val receipts = marketResult.data
        val loggedIn = userRepository.isLoggedIn
        val token = if (loggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else {
            null
        }
        val receiptRequest = ReceiptRequest(Headers(token), receipts, loggedIn)

        return when (val receiptResult = ownedItemRepository.fetchReceipt(receiptRequest)) {
            is Result.Success -> getPage(token)
            is Result.Error -> receiptResult
        }
    }

    /**
     * Logged out: the original error is returned. Logged in with AmazonBillingLoggedOut: owned
     * items are fetched from the backend without receipts, and the page is then loaded. Any other
     * error is returned unchanged.
     */
    private suspend fun syncIfLoggedOutToAmazon(error: Result.Error): Result<ProductPage> {
        /**
         * go to ownedItemRequest
         * when user event is sync
         */

        val loggedIn = userRepository.isLoggedIn
        return if (!loggedIn) {
            error
        } else {
            // For example, a logged-in user whose Amazon billing session has ended still gets a
            // refreshed page from backend-held items instead of an error.
            if (error.error == State.AmazonBillingLoggedOut) {
                val tokenResult = userRepository.refreshToken(null)
                if (tokenResult !is Result.Success) return tokenResult as Result.Error

                val token = tokenResult.data
                val ownedItemRequest = OwnedItemRequest(Headers(token))
                when (val ownedItemResult = ownedItemRepository.fetchOwnedItem(ownedItemRequest)) {
                    is Result.Success -> getPage(token)
                    is Result.Error -> ownedItemResult
                }
            } else {
                error
            }
        }
    }
}
