package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

/**
 * Starts the sign-in that a purchase asks for and takes its result back from the host activity's
 * onActivityResult.
 */
internal interface ActivityResultHelper {

    /**
     * The sku to purchase once the sign-in started for it has succeeded.
     */
    var skuForLoginAfterPurchase: String?

    fun init(activity: FragmentActivity)

    /**
     * Called with every result the host activity receives, not only those of the sign-in.
     */
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
