/*
 * STAND-IN: the sign-in SDK's result of a sign-in screen or a token refresh.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent

class AuthResult(
    val isSuccess: Boolean,
    private val canceled: Boolean = false,
    val accessToken: String? = null,
    private val error: String? = null
) {
    fun isCanceled(): Boolean = canceled

    /** "" when there is no error to tell. */
    fun getErrorDescription(context: Context?): String = error ?: ""

    companion object {
        @JvmStatic
        fun fromActivityResult(resultCode: Int, data: Intent?): AuthResult = when (resultCode) {
            Activity.RESULT_OK -> AuthResult(true)
            Activity.RESULT_CANCELED -> AuthResult(false, canceled = true)
            else -> AuthResult(false, error = "Sign-in failed ($resultCode)")
        }
    }
}
