/*
 * Loads the product page through the base use case and, when it succeeds, fills the interactive
 * products with prices fetched from the Google market. It also deletes the user's owned items,
 * optionally consuming a purchase first. getPage hands the page to mergePrice, which changes the
 * product list in place. deleteOwnedItemsWithConsume calls consume and then deleteOwnedItems,
 * which builds the request from the user and owned-item repositories.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.interactive

import kr.co.sysavan.pinkfongid.membership.data.InApp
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
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * The same repositories are passed to the base class, so both this class and the base read the
 * same state.
 */
class InteractiveGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : OwnedItemDeletable,
    OwnedItemDeletable.Google,
    BaseProductUseCase(
        productRepository,
        ownedItemRepository,
        marketRepository,
        userRepository
    ) {
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        // Prices are merged into the successful page before it is returned; error results
        // pass through unchanged.
        return super.getPage(accessToken).also { result ->
            if (result is Result.Success) {
                mergePrice(result.data)
            }
        }
    }

    private suspend fun mergePrice(page: ProductPage) {
        // Any successful page that is not Interactive makes getPage throw IllegalArgumentException
        // here.
        require(page is ProductPage.Interactive)
        // With no products or no SKUs, no market queries are made and the page keeps its existing
        // prices.
        if (page.products.isNullOrEmpty()) return
        val allSkus = page.products.allSkus()
        if (allSkus.isNullOrEmpty()) return

        // Query SKU details once per Google product type and merge any prices found
        for (type in InApp.GoogleType.values()) {
            val request = SkuDetailRequest.Google(
                skuList = allSkus,
                type = type.value,
            )
            // A failed lookup for one type is skipped, so prices from the other types are still
            // merged.
            marketRepository.getSkuDetails(request).also {
                if (it is Result.Success) {
                    page.products.mergePrice(it.data)
                }
            }
        }
    }

    override suspend fun deleteOwnedItemsWithConsume(sku: String): Result<DeleteOwnedItemsResponse> {
        // Only a MarketRepositoryImpl is asked to consume; any other market repository gets
        // UnknownError, and nothing is consumed or deleted.
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }
        marketRepository.consume(sku).also { consume ->
            return when (consume) {
                is Result.Error -> {
                    // Any other consume error is returned as is, and no delete request is sent.
                    if (consume.error == State.GoogleItemNotOwned) {
                        //이미 소모상태이므로 delete api호출
                        deleteOwnedItems()
                    } else {
                        consume
                    }
                }
                else -> {
                    // Any non-error consume result goes straight on to deletion.
                    deleteOwnedItems()
                }
            }
        }
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        // Same type check as above, so calling this method directly is gated the same way.
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }

        val request = DeleteOwnedItemsRequest.Google(
            ownerId = (userRepository.getInfo(null) as? PidUserInfo)?.ownerId ?: 0L,
            rgToken = ownedItemRepository.rgToken,
        )

        return ownedItemRepository.deleteOwnedItems(request)
    }
}
