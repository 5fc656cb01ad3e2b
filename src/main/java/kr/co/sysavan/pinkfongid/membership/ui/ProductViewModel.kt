/*
 * Base ViewModel for membership product screens, generic over the product type T. Each piece of UI
 * state is a pair of a mutable backing field and a read-only LiveData view. The MutableLiveData
 * pairs hold lasting state: banner, product list and notices. The SingleLiveEvent pairs carry
 * one-off events such as progress, messages, purchase requests, dialogs and errors. Subclasses
 * post to these fields, and the pre-live flag and token are passed straight through to the
 * ProductUseCase.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kr.co.sysavan.pinkfongid.membership.data.Banner
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.SingleLiveEvent

abstract class ProductViewModel<T : Product>(
    private val useCase: ProductUseCase
) : ViewModel(),
    MembershipPage<T> {

    /**
     * Backing fields declared without protected are public, so code outside subclasses can post
     * values to them too.
     */
    val _banner = MutableLiveData<Banner>()
    val banner: LiveData<Banner> = _banner

    val _productList = MutableLiveData<List<ProductBundle<T>>>()
    val productList: LiveData<List<ProductBundle<T>>> = _productList

    protected val _noticeList = MutableLiveData<List<Notice>>()
    val noticeList: LiveData<List<Notice>> = _noticeList

    val _progress = SingleLiveEvent<Boolean>()
    val progress: LiveData<Boolean> = _progress

    val _message = SingleLiveEvent<String>()
    val message: LiveData<String> = _message

    val _resMessage = SingleLiveEvent<Int>()
    val resMessage: LiveData<Int> = _resMessage

    protected val _purchase = SingleLiveEvent<T>()
    val purchase: LiveData<T> = _purchase

    protected val _purchaseAfterLogin = SingleLiveEvent<T>()
    val purchaseAfterLogin: LiveData<T> = _purchaseAfterLogin

    val _restoreError = SingleLiveEvent<Pair<State, Int>>()
    val restoreError: LiveData<Pair<State, Int>> = _restoreError

    val _retryOver = SingleLiveEvent<Any>()
    val retryOver: LiveData<Any> = _retryOver

    val _error = SingleLiveEvent<State>()
    val error: LiveData<State> = _error

    protected val _purchasableDialog = SingleLiveEvent<T>()
    val purchasableDialog: LiveData<T> = _purchasableDialog

    protected val _unPurchasableDialog = SingleLiveEvent<T>()
    val unPurchasableDialog: LiveData<T> = _unPurchasableDialog

    /**
     * These MembershipPage overrides keep no state in the ViewModel; each one forwards to the use
     * case.
     */
    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        useCase.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean =
        useCase.isPreLiveMode()

    override fun getRgToken(): String? =
        useCase.getRgToken()
}
