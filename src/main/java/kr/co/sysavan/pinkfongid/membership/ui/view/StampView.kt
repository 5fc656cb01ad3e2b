package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

/**
 * The stamp over the product image for the states that hide the badge: subscribed, change
 * scheduled, subscribed in another store, on sale later, change scheduled in another store. Gone
 * otherwise.
 */
class StampView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        val product = bundle.product
        // The first match wins: a subscribed product that also has a scheduled change shows only
        // the subscribed stamp.
        val stamp = when {
            product.isSubscribed -> R.string.membership_stamp_subscribed to R.drawable.product_stamp_owned
            product.isReadyForDownUpGrade -> R.string.membership_stamp_change_scheduled to R.drawable.product_stamp_owned
            product.isSubscribedFromOtherStores -> R.string.membership_stamp_other_store to R.drawable.product_stamp_other_store
            product.isScheduledSale -> R.string.membership_stamp_scheduled_sale to R.drawable.product_stamp_scheduled_sale
            product.isReadyForDownUpGradeFromOtherStore -> R.string.membership_stamp_other_store_change_scheduled to R.drawable.product_stamp_other_store
            else -> null
        }
        // isNotSupportedCountry alone gets no stamp; the view is then gone.
        visibility = if (stamp == null) GONE else VISIBLE
        // Text and background change only when a stamp shows; a hidden stamp keeps its last ones.
        stamp?.let {
            setText(it.first)
            setBackgroundResource(it.second)
        }
    }
}
