/*
 * STAND-IN: the sign-in SDK's older result type of its screens (the store screen reads it).
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent

class PinkfongIDCallbackResult(val success: Boolean, private val cancelled: Boolean, private val error: String?) {
    fun isAuthCancelled(): Boolean = cancelled

    fun getErrorDescription(context: Context): String = error ?: ""

    companion object {
        @JvmStatic
        fun fromOnActivityResult(resultCode: Int, data: Intent?): PinkfongIDCallbackResult = when (resultCode) {
            Activity.RESULT_OK -> PinkfongIDCallbackResult(true, false, null)
            Activity.RESULT_CANCELED -> PinkfongIDCallbackResult(false, true, null)
            else -> PinkfongIDCallbackResult(false, false, "Sign-in failed ($resultCode)")
        }
    }
}
