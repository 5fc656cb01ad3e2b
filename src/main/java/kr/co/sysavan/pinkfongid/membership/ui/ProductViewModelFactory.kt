/*
 * Builds the product ViewModel for the product server named in MembershipManager.config, whatever
 * modelClass is requested. The shared caseHandler is cast unchecked to the handler type for that
 * server's product, Product.Ptv or Product.Interactive. Generics are erased at runtime, so a
 * mismatch shows up only when the handler is later used. Any other server value throws
 * IllegalArgumentException.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl

internal class ProductViewModelFactory(
        private val useCase: ProductUseCase,
        private val caseHandler: ProductCaseHandler<*>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> ProductViewModelImpl(
                    useCase,
                    caseHandler as ProductCaseHandler<Product.Ptv>
            )
            is Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl(
                    useCase,
                    caseHandler as ProductCaseHandler<Product.Interactive>
            )
            else -> throw IllegalArgumentException()
        } as T
    }
}
