package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.annotation.DimenRes

/**
 * Plain-function forms of the store-screen helpers, for callers that pass the receiver as an
 * argument. They live apart from UiUtil.kt because both forms have the same JVM signature.
 */
fun toast(context: Context, message: String) {
    // A short toast; the message is shown as given.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * The dimension in pixels for this view's display.
 */
fun getDimens(view: View, @DimenRes resId: Int): Float = view.resources.getDimension(resId)
