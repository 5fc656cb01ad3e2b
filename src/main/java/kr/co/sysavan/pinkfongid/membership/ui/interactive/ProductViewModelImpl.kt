/*
 * Drives the interactive product screen: each action launches in viewModelScope, runs one use case
 * call on ioDispatcher and turns the Result into the values the UI watches (banner, product
 * bundles, notices, progress, messages, errors and dialog triggers). All page loads follow one
 * path: the header goes to _banner, products go through handleProduct to become sorted
 * ProductBundle.Interactive entries carrying the current login flag, and missing notices become an
 * empty list. purchaseWithCheck sends a chosen bundle through caseHandler to start a purchase,
 * open a dialog or show a message. refreshAndPurchase and the sync paths read productList right
 * after handleProduct has stored it, so that store must come first.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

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
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * MVVM의 ViewModel 역할을 한다. <br>
 * 따라서 [ProductUseCase] 및 [ProductCaseHandler]의 객체를 가진다.
 *
 */
internal class ProductViewModelImpl(
    val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Interactive>,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProductViewModel<Product.Interactive>(useCase) {

    override fun purchaseWithCheck(
        bundle: ProductBundle<Product.Interactive>,
        bundleList: List<ProductBundle<Product.Interactive>>
    ) {
        // An empty list means nothing purchasable is loaded, so the case handler is skipped and
        // only the unavailable message is shown.
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }

        // The case handler compares against plain products, not bundles.
        val productList = bundleList.map { it.product }

        // Warning and Impossible write the handler's status onto the product before the dialog
        // opens, so the dialog can show why; Error gives the same message as an empty list.
        when (val answer = caseHandler.check(bundle, productList)) {
            is ProductCaseHandler.Answer.Possible -> {
                _purchase.value = bundle.product
            }
            is ProductCaseHandler.Answer.Warning -> {
                bundle.product.purchaseStatus = answer.status
                _purchasableDialog.value = bundle.product
            }
            is ProductCaseHandler.Answer.Impossible -> {
                bundle.product.purchaseStatus = answer.status
                _unPurchasableDialog.value = bundle.product
            }
            is ProductCaseHandler.Answer.Error -> {
                _resMessage.value = R.string.membership_item_unavailable
            }
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Progress is set before launching so it shows at once, and it is cleared when the IO call
        // returns, whatever the outcome.
        _progress.value = true

        viewModelScope.launch {
            val response = withContext(ioDispatcher) {
                useCase.purchase(request)
            }

            _progress.value = false

            if (response  is Result.Success) {
                // The returned page replaces the product list only when state is null; a non-null
                // state is published as the error.
                if (response.state == null) {
                    // Throws IllegalArgumentException for any other page type, and lets the
                    // following lines read the data as ProductPage.Interactive.
                    require(response.data is ProductPage.Interactive)

                    // Read once, so every bundle built below carries the same login flag.
                    val isLoggedIn = useCase.isLoggedIn()

                    // If the page has no products, the list value becomes null rather than empty.
                    // This path sorts by order, as handleProduct does.
                    val productList = response.data.products
                        ?.sortedWith(HandleProductComparator())
                        ?.map {
                            ProductBundle.Interactive(
                                it, isLoggedIn
                            )
                        }

                    _productList.value = productList
                } else {
                    _error.value = response.state
                }
            } else if (response is Result.Error){
                _error.value = response.error
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // The cast throws for any Product that is not Interactive; this only tells the UI to log
        // in before purchasing.
        _purchaseAfterLogin.value = product as Product.Interactive
    }

    /**
     * Reloads the page through sync, then retries the purchase of the given sku against the fresh
     * list.
     */
    override fun refreshAndPurchase(sku: String) {
        viewModelScope.launch {
            _progress.value = true

            val response = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            if (response is Result.Success) {
                require(response.data is ProductPage.Interactive)
                val page = response.data

                _banner.value = page.header
                handleProduct(page.products)
                handleNotice(page.notices ?: emptyList())

                // If there is no list, or no product matches the sku, the coroutine ends without a
                // purchase or any message.
                val bundleList = productList.value ?: return@launch
                val productList = bundleList.map { it.product }
                // Matched by the in-app sku; products whose inApp is null never match.
                val product = productList.find {
                    it.inApp?.sku == sku
                } ?: return@launch

                // A new bundle is built with the current login state, and the whole refreshed list
                // is passed so the check sees fresh data.
                purchaseWithCheck(
                    ProductBundle.Interactive(product, useCase.isLoggedIn()),
                    bundleList
                )
            } else if (response is Result.Error) {
                // On failure, banner, products and notices are cleared; handleProduct(null) stores
                // an empty list, not null.
                _banner.value = null
                handleProduct(null)
                handleNotice(emptyList())
            }
        }
    }

    /**
     * Unlike sync, this shows no progress and posts no success message; it only prompts for login
     * when required.
     */
    override fun refreshPage() {
        viewModelScope.launch {
            val response = withContext(ioDispatcher) {
                useCase.getPage()
            }

            if (response is Result.Success) {
                require(response.data is ProductPage.Interactive)
                val page = response.data
                _banner.value = page.header
                handleProduct(page.products)
                handleNotice(page.notices ?: emptyList())

                val productList = productList.value?.map { it.product }
                // The list may be null here, and the extension is called on it as is.
                if (productList.hasTotalSubsInOtherId()) {
                    _resMessage.value = R.string.require_login_when_has_total_subs
                }
            } else if (response is Result.Error) {
                _banner.value = null
                handleProduct(null)
                handleNotice(emptyList())
            }
        }
    }

    internal fun handleProduct(productList: List<Product.Interactive>?) {
        // Null and empty input both store an empty list, so this path never gives observers null.
        val bundleList = if (!productList.isNullOrEmpty()) {
            val isLoggedIn = useCase.isLoggedIn()
            productList
                .sortedWith(HandleProductComparator())
                .map {
                    ProductBundle.Interactive(
                        it,
                        isLoggedIn
                    )
                }
        } else {
            emptyList()
        }
        _productList.value = bundleList
    }

    internal fun handleNotice(noticeList: List<Notice>) {
        _noticeList.value = noticeList
    }

    override fun sync() {
        viewModelScope.launch {
            _progress.value = true

            val response = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            if (response is Result.Success) {
                handleSyncWhenSuccess(response)
            } else if (response is Result.Error) {
                _resMessage.value = R.string.restore_all_fail
            }
        }
    }

    /**
     * On failure the UI gets the error paired with the next attempt number so it can call again,
     * until MAX_RETRY is reached.
     */
    override fun sync(tryCount: Int) {
        // Fails before any coroutine starts when tryCount is zero or negative.
        require(tryCount > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            _progress.value = true

            val response = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            if (response is Result.Success) {
                handleSyncWhenSuccess(response)
            } else if (response is Result.Error) {
                // With MAX_RETRY 5, a failure at tryCount 4 posts (error, 5), while a failure at
                // tryCount 5 posts to _retryOver instead.
                if (tryCount >= MAX_RETRY) {
                    _retryOver.value = null
                } else {
                    _restoreError.value = response.error to tryCount + 1
                }
            }
        }
    }

    /**
     * Shared by both sync overloads; it applies the page the same way as refreshPage, then picks
     * the restore message.
     */
    internal fun handleSyncWhenSuccess(response: Result.Success<ProductPage>) {
        require(response.data is ProductPage.Interactive)
        val page = response.data
        _banner.value = page.header
        handleProduct(page.products)
        handleNotice(page.notices ?: emptyList())

        val productList = productList.value?.map { it.product }
        // When the check is true, the login prompt is shown instead of the restore success
        // message.
        if (productList.hasTotalSubsInOtherId()) {
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        // The call runs in viewModelScope without ioDispatcher, and no result is read back here.
        viewModelScope.launch {
            useCase.login(LoginRequest(activity, requestCode))
        }
    }

    fun deleteOwnedItemsWithConsume(sku: String) {
        // Only the Google variant offers consume deletion; for any other use case a fixed message
        // is shown and nothing is called.
        if (useCase !is OwnedItemDeletable.Google) {
            _message.value = "아마존은 지원안해여 ㅎㅎ"
            return
        }

        _progress.value = true
        viewModelScope.launch {
            val response = withContext(ioDispatcher) {
                useCase.deleteOwnedItemsWithConsume(sku)
            }
            _progress.value = false

            // Both outcomes become a text message that includes the returned data or the error.
            _message.value = when (response) {
                is Result.Success -> "성공했어용\n ${response.data}"
                is Result.Error -> "삭제실패했어용 ${response.error}"
            }
        }
    }

    fun deleteOwnedItems() {
        // Any OwnedItemDeletable use case passes this check, unlike the Google-only check in
        // deleteOwnedItemsWithConsume.
        if (useCase !is OwnedItemDeletable) {
            _message.value = "개발자 잘못이에여. 개발자에게 제보해주세여"
            return
        }

        _progress.value = true
        viewModelScope.launch {
            val response = withContext(ioDispatcher) {
                useCase.deleteOwnedItems()
            }
            _progress.value = false

            _message.value = when (response) {
                is Result.Success -> "성공했어용\n ${response.data}"
                is Result.Error -> "삭제실패했어용 ${response.error}"
            }
        }
    }

    companion object {
        /**
         * Caps the attempt number accepted by sync(tryCount) before it stops asking the UI to
         * retry.
         */
        private const val MAX_RETRY = 5
    }
}
