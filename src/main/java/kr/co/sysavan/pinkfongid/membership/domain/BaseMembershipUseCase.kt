package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * The membership flows of both markets, as the product use cases run them but answering the owned
 * items: the store's receipts are registered with the server, with the access token when a user is
 * logged in. A logged-in user whose market fails with fallbackState gets the server's items instead.
 */
internal abstract class BaseMembershipUseCase(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
    private val fallbackState: State
) : MembershipUseCase {

    override fun getRgToken(): String? = ownedItemRepository.rgToken

    override fun clearCache() = ownedItemRepository.clearCache()

    override fun getOwnedItemsFromLocal(): List<OwnedItem> = ownedItemRepository.getFromLocal()

    override suspend fun sync(): Result<List<OwnedItem>> {
        // A failed receipt fetch ends sync here. Only a logged-in user whose error equals
        // fallbackState falls back to the server's list, which is not registered again.
        val receipts = when (val marketResult = marketRepository.fetchReceipt()) {
            is Result.Success -> marketResult.data
            is Result.Error -> return if (userRepository.isLoggedIn && marketResult.error == fallbackState) {
                fetchOwnedItems()
            } else {
                marketResult
            }
        }
        return register(receipts)
    }

    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        // A cancelled or failed purchase is answered as is; nothing is sent to the server
        val receipts = when (val marketResult = marketRepository.purchase(params)) {
            is Result.Success -> marketResult.data
            is Result.Error -> return marketResult
        }
        return register(receipts)
    }

    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        // A failed token refresh is returned as is, and the server is not called.
        val accessToken = when (val tokenResult = userRepository.refreshToken(null)) {
            is Result.Success -> tokenResult.data
            is Result.Error -> return tokenResult
        }
        // A null owned-items list from the server becomes an empty list.
        return ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(accessToken))).orEmpty()
    }

    /**
     * The owned items of the signed-out user are dropped from the device.
     */
    override suspend fun logout(): Boolean {
        val isLoggedOut = userRepository.logout(null)
        // The cache is kept when logout fails, so the items stay available.
        if (isLoggedOut) ownedItemRepository.clearCache()
        return isLoggedOut
    }

    private suspend fun register(receipts: IAPReceipts?): Result<List<OwnedItem>> {
        // Read once so that the header and the loggedIn flag in the request agree.
        val loggedIn = userRepository.isLoggedIn
        val accessToken = if (loggedIn) {
            when (val tokenResult = userRepository.refreshToken(null)) {
                is Result.Success -> tokenResult.data
                is Result.Error -> return tokenResult
            }
        } else {
            // A signed-out user's receipts are registered without an Authorization header.
            null
        }
        return ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(accessToken), receipts, loggedIn)).orEmpty()
    }

    /**
     * Keeps the success state and replaces only a null list with an empty one.
     */
    private fun Result<List<OwnedItem>?>.orEmpty(): Result<List<OwnedItem>> = when (this) {
        is Result.Success -> Result.success(data ?: emptyList(), state)
        is Result.Error -> this
    }
}
