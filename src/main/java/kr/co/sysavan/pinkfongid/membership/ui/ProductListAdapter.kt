/*
 * Feeds a RecyclerView from one list of DrawableProduct rows of three kinds: loading placeholders,
 * product bundles and failed-load placeholders. getItemViewType maps each row's class to a view
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder
 * back by the same class test, so these dispatches must stay in step. setProducts replaces the
 * whole list and redraws it, and clicks on a product's touch area go to the constructor's
 * callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.view.BadgeImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.OriginalPriceArea
import kr.co.sysavan.pinkfongid.membership.ui.view.ProductImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.Radiusable
import kr.co.sysavan.pinkfongid.membership.ui.view.SalePriceTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.StampView
import kr.co.sysavan.pinkfongid.membership.ui.view.setImage
import kr.co.sysavan.pinkfongid.membership.util.getDimens

class ProductListAdapter(
        private val onClick: (ProductBundle<*>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw IllegalArgumentException.
     */
    companion object {
        private const val LOADING_TYPE = 0
        private const val PRODUCT_TYPE = 1
        private const val FAILED_PRODUCT_TYPE = 2
    }

    /**
     * Starts filled with LoadingProduct.getDefault() so the list shows loading rows before any data
     * arrives; the clear and notify run on an empty list that has no observers yet.
     */
    private val products: MutableList<DrawableProduct> = mutableListOf<DrawableProduct>().apply {
        if (isNotEmpty()) clear()
        addAll(LoadingProduct.getDefault())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADING_TYPE -> LoadingProductViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.content_product_loading_view, parent, false)
            )
            PRODUCT_TYPE -> ProductViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.content_product_view, parent, false),
                    onClick
            )
            FAILED_PRODUCT_TYPE -> FailedProductViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.content_product_failed_load_view, parent, false)
            )
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Only product and failed rows are bound, because loading rows carry no data. The casts hold
     * only while getItemViewType chooses the holder by the same class checks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = products[position]
        if (product is ProductBundle<*>) {
            (holder as ProductViewHolder).bind(product)
        } else if (product is FailedProduct) {
            (holder as FailedProductViewHolder).bind(product)
        }
    }

    /**
     * A null list shows the loading placeholders again, and an empty list shows the failed
     * placeholder set. Any other list goes through toSet, which drops entries that are equal to an
     * earlier one and keeps first-seen order, so [a, b, a] becomes [a, b].
     */
    fun setProducts(items: List<DrawableProduct>?) {
        products.apply {
            clear()
            addAll(when {
                items == null -> LoadingProduct.getDefault()
                items.isEmpty() -> FailedProduct.getDefault()
                else -> items.toSet()
            })
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // This when has no else branch, which Kotlin accepts as an expression only if these three
        // cases cover every DrawableProduct subtype.
        return when (products[position]) {
            is ProductBundle<*> -> PRODUCT_TYPE
            is LoadingProduct -> LOADING_TYPE
            is FailedProduct -> FAILED_PRODUCT_TYPE
        }
    }

    override fun getItemCount(): Int =
            products.size

    class ProductViewHolder(
            private val view: View,
            private val onClick: (ProductBundle<*>) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val mainView = view.findViewById<ProductImageView>(R.id.main_img)
        private val purchasableTouchArea = view.findViewById<View>(R.id.purchase_able_touch_area)
        private val stampView = view.findViewById<StampView>(R.id.stamp)
        private val badgeView = view.findViewById<BadgeImageView>(R.id.badge_img)
        private val titleView = view.findViewById<TextView>(R.id.title)
        private val originalPriceView = view.findViewById<OriginalPriceArea>(R.id.original_price_area)
        private val salePriceTextView = view.findViewById<SalePriceTextView>(R.id.sale_price_text)

        /**
         * Every sub-view is filled from the same bundle. The listener is set again on each bind,
         * so a recycled holder reports the item it now shows, not an earlier one.
         */
        fun bind(item: ProductBundle<*>) {
            mainView.setImage(item)
            stampView.setProduct(item)
            badgeView.setImage(item)
            titleView.text = item.product.title
            originalPriceView.setProduct(item)
            salePriceTextView.setProduct(item)

            purchasableTouchArea.setOnClickListener {
                onClick.invoke(item)
            }
        }
    }

    /**
     * Has no fields or bind, since a loading row shows only its inflated layout.
     */
    class LoadingProductViewHolder(
            private val view: View
    ) : RecyclerView.ViewHolder(view)

    internal class FailedProductViewHolder(
            private val view: View
    ) : RecyclerView.ViewHolder(view) {
        private val mainView = view.findViewById<ProductImageView>(R.id.img)

        /**
         * Rounds only the top-left and top-right corners by product_item_radius; the bottom
         * corners are not set here.
         */
        fun bind(item: FailedProduct) {
            mainView.setImage(
                    imageResId = item.failImgResId,
                    corner = Radiusable.Corner(
                            topLeft = getDimens(itemView, R.dimen.product_item_radius),
                            topRight = getDimens(itemView, R.dimen.product_item_radius)
                    )
            )
        }
    }
}
