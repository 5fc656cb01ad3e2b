/*
 * Loads the Pinkfong TV product page through the base use case and, on success, fills in store
 * prices by asking the market repository for Google subscription details of every SKU on the page.
 * The price merge works on the page inside the successful result and its return value is
 * discarded, so the caller gets back the same Result the base produced, carrying whatever
 * products.mergePrice changed in place.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allSkus
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class PtvGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository) {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val res = super.getPage(accessToken)
        if (res is Result.Success) {
            mergePrice(res.data)
        }
        return res
    }

    private suspend fun mergePrice(page: ProductPage) {
        // Any page type other than Ptv makes require throw IllegalArgumentException, which escapes
        // getPage.
        require(page is ProductPage.Ptv)

        val products = page.products
        if (products.isNullOrEmpty()) return

        val skus = products.allSkus()
        if (skus.isEmpty()) return

        val skuDetailRequest = SkuDetailRequest.Google(
            skuList = skus,
            type = InApp.GoogleType.Subs.value
        )
        val skuDetailResult = marketRepository.getSkuDetails(skuDetailRequest)
        // A failed SKU lookup is ignored, so the page comes back unpriced but still as a Success.
        if (skuDetailResult is Result.Success) {
            products.mergePrice(skuDetailResult.data)
        }
    }
}
