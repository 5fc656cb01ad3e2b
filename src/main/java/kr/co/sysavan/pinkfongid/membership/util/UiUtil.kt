package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.annotation.DimenRes
import androidx.annotation.StringRes

/**
 * Store-screen helpers: short toasts, dimension reads and dp conversions.
 */
fun Context.toast(message: String) {
    // Short toast of a ready-made message.
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.toast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/**
 * A dimension resource in pixels.
 */
fun View.getDimens(@DimenRes resId: Int): Float = resources.getDimension(resId)

/**
 * Converts a count of dp into pixels.
 */
fun View.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

/**
 * A dimension resource read back as a plain number of dp, for setters that take sp such as
 * TextView.textSize.
 */
fun View.getDimensInDp(@DimenRes resId: Int): Float = resources.getDimension(resId) / resources.displayMetrics.density

/**
 * Request codes of the sign-in screen started from the store. They stay clear of the game's own
 * codes (1 and 2) and fit in 16 bits.
 */
enum class RequestCode(val code: Int) {
    /**
     * Login only signs in; LoginAndPurchase buys skuForLoginAfterPurchase once the sign-in
     * succeeds.
     */
    Login(1001),
    LoginAndPurchase(1002)
}
