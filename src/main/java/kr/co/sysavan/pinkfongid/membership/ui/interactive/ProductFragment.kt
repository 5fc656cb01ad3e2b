/*
 * Shows the interactive membership product screen: a horizontal product list, a header banner,
 * notices, a restore button and three terms links, all driven by a ProductViewModelImpl taken from
 * the host activity. The fragment asks the view model to refresh in onCreate, binds the views in
 * onCreateView, and then attaches the list, the LiveData observers and the click listeners in
 * onViewCreated. Tapping a product hands it to purchaseWithCheck. When the view model later emits
 * on purchase, the observer builds a request for the current market and hands it back to
 * viewModel.purchase from the callback of a KidsLock dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.ui.view.handleHeaderClick
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.ui.view.setBannerImage
import kr.co.sysavan.pinkfongid.membership.util.toast

class ProductFragment : Fragment() {
    private lateinit var glide: RequestManager
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var headerView: ImageView
    private lateinit var backView: ImageView
    private lateinit var productListView: RecyclerView
    private lateinit var productListAdapter: ProductListAdapter
    private lateinit var noticesView: NoticeArea
    private lateinit var hiddenAreaView: View
    private lateinit var restoreBtnView: TextView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongAppTosView: TextView
    private lateinit var privacyTosView: TextView

    /**
     * Gates the hidden view. The view is shown only on clicks where attemptAccess returns true.
     */
    private val hiddenAccessor = FragmentAccessor()

    companion object {
        fun createInstance() =
            ProductFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glide = Glide.with(this)
        // Scoped to the activity, so the same instance is shared with the activity and outlives
        // this fragment's views.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
        // Runs on every fragment creation, so the page is refreshed again when the fragment is
        // recreated, even though the view model is kept.
        viewModel.refreshPage()

        // Built in onCreate rather than with the view, so the adapter and its click callback
        // survive view recreation. The callback reads productList at click time.
        productListAdapter = ProductListAdapter( { product ->
            val prodList = viewModel.productList.value
            // A null or empty list means nothing can be checked against, so the user gets an
            // "unavailable" toast instead of a purchase attempt.
            if (!prodList.isNullOrEmpty()) {
                viewModel.purchaseWithCheck(product as ProductBundle<Product.Interactive>, prodList)
            } else {
                requireContext().toast(R.string.membership_item_unavailable)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here. The lateinit view fields become usable
        // only after this runs.
        return inflater.inflate(R.layout.fragment_product_for_interactive, container, false).apply {
            headerView = findViewById(R.id.header)
            backView = findViewById(R.id.back)
            productListView = findViewById(R.id.product_list)
            noticesView = findViewById(R.id.notices_area)
            hiddenAreaView = findViewById(R.id.hidden_area)
            restoreBtnView = findViewById(R.id.restore_btn)
            pinkfongServiceTosView = findViewById(R.id.pinkfong_service_tos)
            pinkfongAppTosView = findViewById(R.id.pinkfong_app_tos)
            privacyTosView = findViewById(R.id.privacy_tos)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are bound to viewLifecycleOwner, so they go away with the view and are
        // registered fresh for each new view without piling up.
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        productListView.apply {
            adapter = productListAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            // Back closes the whole host activity rather than popping this fragment.
            requireActivity().finish()
        }
        hiddenAreaView.setOnClickListener {
            // The hidden view opens only if access is granted and the activity implements
            // HiddenViewAccessible. In any other case the click does nothing.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }
        restoreBtnView.setOnClickListener {
            viewModel.sync()
        }
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongAppTosView.onClickUrlWithKidsLock(R.string.interactive_app_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        headerView.setOnClickListener {
            // Clicks are ignored until a banner value has been loaded.
            viewModel.banner.value?.let { requireActivity().handleHeaderClick(it) }
        }
    }

    private fun observeLiveData() {
        with (viewModel) {
            purchase.observe(viewLifecycleOwner, Observer { product ->
                val purchaseReq = when (Market.current) {
                    Market.GOOGLE_PLAY ->
                        PurchaseRequest.Google.create(requireActivity(), product)
                    Market.AMAZON ->
                        PurchaseRequest.Amazon.create(product)
                    else -> TODO()
                }
                // If no request could be built for the product, the user sees an unknown-error
                // toast and no KidsLock dialog is shown.
                purchaseReq?.let { request ->
                    KidsLock(requireContext(), {
                        // Names the fragment's own field explicitly, since this code sits inside
                        // with(viewModel) and a nested lambda.
                        this@ProductFragment.viewModel.purchase(request)
                    }).show()
                } ?: requireContext().toast(R.string.membership_unknown_error)
            })
            productList.observe(viewLifecycleOwner, Observer {
                productListAdapter.setProducts(it)
            })
            // Only NavigationHeader banners change the header image. Any other banner type leaves
            // it as it is.
            banner.observe(viewLifecycleOwner, Observer { banner ->
                when (banner) {
                    is NavigationHeader -> headerView.setBannerImage(banner.imageUrl)
                }
            })
            noticeList.observe(viewLifecycleOwner, Observer {
                noticesView.setNotices(it)
            })
        }
    }

}
