/*
 * Extends the shared Amazon product use case so that interactive pages also carry store prices,
 * and adds owned-item deletion. getPage delegates to the base class, then on success asks the
 * market repository for details of every sku on the page and hands them to mergePrice on the
 * products. Deletion builds an Amazon request from the stored rg token and the current user's
 * owner id, and only when the market repository is a MarketRepositoryImpl.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive

import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.allSkus
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.amazon.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

class InteractiveAmazonProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(
    productRepository = productRepository,
    ownedItemRepository = ownedItemRepository,
    marketRepository = marketRepository,
    userRepository = userRepository
), OwnedItemDeletable {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val page = super.getPage(accessToken)
        // Failed base loads are returned untouched, and a failed price lookup still returns the
        // page, just without prices.
        if (page is Result.Success) {
            page.data.mergePrice()
        }
        return page
    }

    private suspend fun ProductPage.mergePrice() {
        // Throws IllegalArgumentException for any non-Interactive page, so the base getPage must
        // yield ProductPage.Interactive here.
        require(this is ProductPage.Interactive)
        if (products.isNullOrEmpty()) return
        val skus = products.allSkus()
        if (skus.isNullOrEmpty()) return
        val request = SkuDetailRequest.Amazon(skus)
        val skuDetails = marketRepository.getSkuDetails(request)
        if (skuDetails is Result.Success) products.mergePrice(skuDetails.data)
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        if (marketRepository is MarketRepositoryImpl) {
            // Owner id falls back to 0 when user info is missing, is not a PidUserInfo, or has a
            // null ownerId.
            val ownerId = (userRepository.getInfo(null) as? PidUserInfo)?.ownerId ?: 0L
            val request = DeleteOwnedItemsRequest.Amazon(ownedItemRepository.rgToken, ownerId)
            return ownedItemRepository.deleteOwnedItems(request)
        }
        // Any other market repository type yields UnknownError without calling the owned-item
        // repository.
        return Result.error(State.UnknownError)
    }
}
