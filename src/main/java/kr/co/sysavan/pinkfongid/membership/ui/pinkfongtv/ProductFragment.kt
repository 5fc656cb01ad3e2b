/*
 * Shows the Pinkfong TV membership product screen: a horizontal product list, a banner header,
 * notices and links. All data comes from a ProductViewModelImpl shared across the hosting
 * activity. The view model is refreshed in onCreate, views are bound in onCreateView, and the
 * adapter, LiveData observers and click listeners are wired in onViewCreated. A product click
 * calls purchaseWithCheck. The view model then emits on its purchase LiveData, and the observer
 * builds a market-specific PurchaseRequest and asks for it only after a KidsLock dialog is passed.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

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

    // Products
    private lateinit var productListView: RecyclerView
    private lateinit var productListAdapter: ProductListAdapter

    private lateinit var tosBtnView: TextView
    private lateinit var restoreBtnView: TextView

    private lateinit var hiddenAreaView: View
    /**
     * Created once per fragment instance and reused for every hidden-area click, so anything it
     * tracks between attemptAccess calls lasts as long as this fragment object.
     */
    private val hiddenAccessor = FragmentAccessor()

    // views
    private lateinit var noticeView: NoticeArea
    private lateinit var headerView: ImageView
    private lateinit var backView: ImageView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongStoreImgView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)

        // Scoped to the activity, so other fragments of the same activity share this instance and
        // its LiveData, and it outlives configuration changes.
        viewModel = ViewModelProvider(requireActivity()).get(ProductViewModelImpl::class.java)
        // Runs on every fragment creation, including re-creation after a configuration change.
        viewModel.refreshPage()

        // Built in onCreate rather than onCreateView, so the same adapter instance is reattached
        // if the fragment's view is destroyed and recreated.
        productListAdapter = ProductListAdapter { product ->
            val productList = viewModel.productList.value
            // The list is read at click time. A null or empty list shows an unavailable toast
            // instead of starting a purchase.
            if (productList != null && productList.isNotEmpty()) {
                viewModel.purchaseWithCheck(product as ProductBundle<Product.Ptv>, productList)
            } else {
                requireContext().toast(R.string.membership_item_unavailable)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_product_for_ptv, container, false)

        headerView = view.findViewById(R.id.header)
        backView = view.findViewById(R.id.back)
        productListView = view.findViewById(R.id.product_list)
        noticeView = view.findViewById(R.id.notices_area)
        tosBtnView = view.findViewById(R.id.tos_btn)
        restoreBtnView = view.findViewById(R.id.restore_btn)
        hiddenAreaView = view.findViewById(R.id.hidden_area)
        pinkfongServiceTosView = view.findViewById(R.id.pinkfong_service_tos)
        pinkfongtvTosView = view.findViewById(R.id.pinkfongtv_tos)
        privacyTosView = view.findViewById(R.id.privacy_tos)
        pinkfongStoreImgView = view.findViewById(R.id.pinkfong_store_img)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView attaches the adapter before the observers start pushing product lists into it.
        initView()
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        productListView.adapter = productListAdapter
        // Horizontal, non-reversed layout, so products scroll left to right.
        productListView.layoutManager = LinearLayoutManager(productListView.context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            // Finishes the whole activity instead of popping a fragment back stack.
            requireActivity().finish()
        }

        hiddenAreaView.setOnClickListener {
            // If the activity does not implement HiddenViewAccessible, the safe cast yields null
            // and the click does nothing.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }

        restoreBtnView.setOnClickListener{
            viewModel.sync()
        }

        // Every external link in this screen goes through the same kids-lock URL helper, each with
        // its own URL string resource.
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)

        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)

        headerView.setOnClickListener {
            // Uses the banner value at click time. Before any banner has loaded, the value is null
            // and the click is ignored.
            viewModel.banner.value?.let { banner -> requireActivity().handleHeaderClick(banner) }
        }
    }

    private fun observeLiveData() {
        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and are not stacked when it is recreated.
        viewModel.purchase.observe(viewLifecycleOwner, Observer<Product.Ptv> { product ->
            val purchaseRequest = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)
                else -> TODO()
            }

            // A null request shows an unknown-error toast. A non-null one is sent to the view
            // model only from the KidsLock callback, after the dialog is passed.
            if (purchaseRequest != null) {
                KidsLock(requireContext(), { viewModel.purchase(purchaseRequest) }).show()
            } else {
                requireContext().toast(R.string.membership_unknown_error)
            }
        })

        // Each emission replaces the adapter's products with the latest list.
        viewModel.productList.observe(viewLifecycleOwner, Observer { productList ->
            productListAdapter.setProducts(productList)
        })

        viewModel.banner.observe(viewLifecycleOwner, Observer { banner ->
            if (banner is NavigationHeader) {
                headerView.setBannerImage(banner.imageUrl)
            }
        })

        viewModel.noticeList.observe(viewLifecycleOwner, Observer { noticeList ->
            noticeView.setNotices(noticeList)
        })
    }

    companion object {
        /**
         * Takes no arguments and attaches no Bundle. Everything the fragment shows comes from the
         * activity-scoped view model.
         */
        fun createInstance() = ProductFragment()
    }
}
