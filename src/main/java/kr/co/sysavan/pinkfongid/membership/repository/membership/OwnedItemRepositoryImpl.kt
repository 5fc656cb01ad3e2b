package kr.co.sysavan.pinkfongid.membership.repository.membership

import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.toTokenHash

/**
 * Owned items from the membership server, kept in the membership cache with their offline expiry,
 * the rg token and the hash of the registered receipts.
 */
internal class OwnedItemRepositoryImpl(
    private val remote: MembershipRemote,
    private val cache: MembershipCache
) : OwnedItemRepository {

    override val rgToken: String?
        get() = cache.rgToken

    /**
     * A null cached list reads as empty.
     */
    override fun getFromLocal(): List<OwnedItem> = cache.ownedItems ?: emptyList()

    override fun clearCache() {
        cache.clear()
    }

    /**
     * True when the cache holds the hash of these exact receipt tokens, as written by
     * fetchReceipt.
     */
    override fun isRegister(iapReceipts: IAPReceipts): Boolean =
        cache.isRegister(iapReceipts.receiptData.receipts.toTokenHash())

    @WorkerThread
    override suspend fun <T : Request> fetchReceipt(request: T): Result<List<OwnedItem>?> {
        require(request is ReceiptRequest)
        return when (val result = remote.register(request)) {
            is Result.Success -> {
                val response = result.data
                // The server answers result false when it did not take the receipts
                if (!response.result) return Result.error(State.ServerError)
                // The cache is written only after result is true, so a refused register leaves it
                // untouched.
                cache.ownedItems = response.ownedItems
                cache.offlineExpiresDate = response.offlineExpiresDate
                // A missing rg token keeps the cached one instead of clearing it.
                response.rgToken?.let { cache.rgToken = it }
                // The hash is stored only when receipts were sent, so isRegister can match these
                // same receipts later.
                request.body?.let { cache.tokenHash = it.receiptData.receipts.toTokenHash() }
                Result.success(response.ownedItems)
            }
            is Result.Error -> result
        }
    }

    @WorkerThread
    override suspend fun <T : Request> fetchOwnedItem(request: T): Result<List<OwnedItem>?> {
        require(request is OwnedItemRequest)
        return when (val result = remote.getOwnedItems(request)) {
            is Result.Success -> {
                val response = result.data
                // Unlike fetchReceipt, no result flag is checked here, and the rg token and hash
                // keep their values.
                cache.ownedItems = response.ownedItems
                cache.offlineExpiresDate = response.offlineExpiresDate
                Result.success(response.ownedItems)
            }
            is Result.Error -> result
        }
    }

    @WorkerThread
    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        // Any other Request throws IllegalArgumentException before the remote is called.
        require(request is DeleteOwnedItemsRequest)
        return remote.deleteOwnedItems(request).also {
            // What the server no longer holds is not kept on the device either
            if (it is Result.Success) cache.clear()
        }
    }
}
