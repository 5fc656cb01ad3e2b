/*
 * Drives the product screen for Product.Ptv items. Each loader runs a ProductUseCase call on the
 * IO dispatcher, then back in viewModelScope turns the returned ProductPage.Ptv into a banner,
 * sorted product bundles and notices, published through the base class's fields.
 * refreshAndPurchase chains a sync into purchaseWithCheck, which asks the case handler whether the
 * chosen product can be bought and routes it to a purchase, a warning dialog, a blocking dialog or
 * a message. Restore syncs report through messages, and the counted variant hands back an
 * incremented try count until MAX_RETRY is reached.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.hasAnySubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * ioDispatcher defaults to Dispatchers.IO, and any other dispatcher can be passed in its place.
 */
internal class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Ptv>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProductViewModel<Product.Ptv>(useCase) {

    companion object {
        /**
         * With a tryCount of 5 or more, a failed counted sync publishes retryOver instead of
         * restoreError.
         */
        private const val MAX_RETRY = 5
    }

    override fun purchaseWithCheck(bundle: ProductBundle<Product.Ptv>, bundleList: List<ProductBundle<Product.Ptv>>) {
        // An empty list stops here with the unavailable message, so the case handler is never
        // consulted.
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }
        // The handler sees the chosen bundle and the products of every bundle. For Warning and
        // Impossible answers, the answer's status is written onto the product object itself before
        // that product is published to the dialog.
        val answer: ProductCaseHandler.Answer = caseHandler.check(bundle, bundleList.map { it.product })
        when (answer) {
            is ProductCaseHandler.Answer.Possible -> _purchase.value = bundle.product
            is ProductCaseHandler.Answer.Warning -> _purchasableDialog.value = bundle.product.also { it.purchaseStatus = answer.status }
            is ProductCaseHandler.Answer.Impossible -> _unPurchasableDialog.value = bundle.product.also { it.purchaseStatus = answer.status }
            is ProductCaseHandler.Answer.Error -> _resMessage.value = R.string.membership_item_unavailable
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // A request that is not Google.Subs throws IllegalArgumentException to the caller before
        // any coroutine starts.
        require(request is PurchaseRequest.Google.Subs)
        viewModelScope.launch {
            _progress.value = true
            val result: Result<ProductPage> = withContext(ioDispatcher) {
                useCase.purchase(request)
            }
            // Progress is cleared before the result is examined, so it is already false when
            // either branch runs.
            _progress.value = false

            when (result) {
                is Result.Success -> {
                    // A success that carries a non-null state is treated as an error: the state
                    // goes to _error, and the product list is left unchanged.
                    if (result.state == null) {
                        require(result.data is ProductPage.Ptv)
                        val hasLoginInfo: Boolean = useCase.isLoggedIn()
                        // Sorted by order as handleProduct does; unlike it, the list stays null
                        // when the page has no products.
                        _productList.value = result.data.products?.sortedBy { it.order }?.map { ProductBundle.Ptv(it, hasLoginInfo) }
                    } else {
                        _error.value = result.state
                    }
                }
                is Result.Error -> {
                    _error.value = result.error
                }
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // A product that is not Product.Ptv throws ClassCastException here.
        _purchaseAfterLogin.value = product as Product.Ptv
    }

    override fun refreshAndPurchase(sku: String) {
        viewModelScope.launch {
            _progress.value = true
            // This is the same sync call as sync(), but no restore success or failure message is
            // shown.
            val result: Result<ProductPage> = withContext(ioDispatcher) { useCase.sync() }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Ptv)
                    _banner.value = result.data.header
                    handleProduct(result.data.products)
                    handleNotice(result.data.notices ?: emptyList())
                    // Reads back the list that handleProduct just published. If no bundle's inApp
                    // sku equals sku, nothing further happens and no message is shown.
                    val productBundles = productList.value ?: return@launch
                    productBundles.firstOrNull { it.product.inApp?.sku == sku }?.let {
                        purchaseWithCheck(it, productBundles)
                    }
                }
                is Result.Error -> {
                    // On failure, the banner, products and notices are all cleared, and no error
                    // or message is published.
                    _banner.value = null
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    override fun refreshPage() {
        viewModelScope.launch {
            val result: Result<ProductPage> = withContext(ioDispatcher) {
                useCase.getPage()
            }
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Ptv)
                    _banner.value = result.data.header
                    handleProduct(result.data.products)
                    handleNotice(result.data.notices ?: emptyList())

                    // When hasAnySubsInOtherId returns true for the loaded products, the
                    // require-login message is shown.
                    if (productList.value?.map { it.product }.hasAnySubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    _banner.value = null
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    private fun handleProduct(products: List<Product.Ptv>?) {
        // Null and empty input both publish an empty list, never null. Login state is read once
        // and shared by every bundle. For example, orders 3, 1, 2 produce bundles in the order 1,
        // 2, 3.
        _productList.value = if (products.isNullOrEmpty()) {
            emptyList()
        } else {
            val hasLoginInfo: Boolean = useCase.isLoggedIn()
            products.sortedBy { it.order }.map { ProductBundle.Ptv(it, hasLoginInfo) }
        }
    }

    private fun handleNotice(notices: List<Notice>) {
        _noticeList.value = notices
    }

    override fun sync() {
        viewModelScope.launch {
            _progress.value = true
            val result: Result<ProductPage> = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            when (result) {
                is Result.Success -> {
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    override fun sync(tryCount: Int) {
        // Any tryCount of 1 or more is accepted. A tryCount of 0 or below throws before anything
        // launches.
        require(tryCount > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            _progress.value = true
            val result: Result<ProductPage> = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false

            when (result) {
                is Result.Success -> {
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    if (tryCount >= MAX_RETRY) {
                        _retryOver.value = null
                    } else {
                        // For example, a failure at tryCount 2 publishes the pair (error, 3). A
                        // failure at tryCount 5 takes the retryOver branch instead.
                        _restoreError.value = result.error to tryCount + 1
                    }
                }
            }
        }
    }

    /**
     * Shared by both sync variants. It always ends by setting a message: the require-login one
     * when hasAnySubsInOtherId is true, otherwise restore success.
     */
    private fun handleSyncWhenSuccess(result: Result.Success<ProductPage>) {
        require(result.data is ProductPage.Ptv)
        _banner.value = result.data.header
        handleProduct(result.data.products)
        handleNotice(result.data.notices ?: emptyList())

        if (productList.value?.map { it.product }.hasAnySubsInOtherId()) {
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        viewModelScope.launch {
            // The login call runs without toggling progress and without reloading the page or
            // handling any result here.
            useCase.login(LoginRequest(activity, requestCode))
        }
    }
}
