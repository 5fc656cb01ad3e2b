/*
 * STAND-IN: the sign-in SDK's entry object, which can't be had here (its sign-in service is
 * outside). The signed-in state, user id and e-mail are kept on the device; sign-in, sign-up and
 * my-info start the stand-in screen PinkfongIDActivity for a result. The access token is made from
 * the signed-in user id ("pid-token-<userID>"); the geo-IP country is the device locale's country.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.Locale

class PinkfongID(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 0 while nobody is signed in. */
    val userID: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)

    val userEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)

    /** The e-mail of the signed-in user, "" while nobody is signed in. */
    fun userEmail(): String = userEmail ?: ""

    fun isAuthorized(): Boolean = prefs.getBoolean(KEY_SIGNED_IN, false)

    fun login(activity: Activity, requestCode: Int) = start(activity, requestCode, PinkfongIDActivity.MODE_SIGN_IN)

    fun signIn(activity: Activity, requestCode: Int) = start(activity, requestCode, PinkfongIDActivity.MODE_SIGN_IN)

    fun signUp(activity: Activity, requestCode: Int) = start(activity, requestCode, PinkfongIDActivity.MODE_SIGN_UP)

    fun showMyInfo(activity: Activity, requestCode: Int) = start(activity, requestCode, PinkfongIDActivity.MODE_MY_INFO)

    fun signOut(callback: AuthCallback) {
        prefs.edit().clear().apply()
        callback.onResult(AuthResult(true))
    }

    /** Answers a fresh access token of the signed-in user, a failure while nobody is signed in. */
    fun refresh(callback: AuthCallback) {
        callback.onResult(
            if (isAuthorized()) AuthResult(true, accessToken = "pid-token-$userID")
            else AuthResult(false, error = "Not signed in")
        )
    }

    fun checkGeoIp(listener: GeoIpListener) {
        val country = Locale.getDefault().country.ifEmpty { null }
        Handler(Looper.getMainLooper()).post { listener.onResult(GeoIpResult(country, true)) }
    }

    internal fun signedIn(email: String) {
        // A stable positive id per e-mail address
        val id = (email.trim().lowercase(Locale.ROOT).hashCode().toLong() and 0x7fffffffL) + 1
        prefs.edit().putBoolean(KEY_SIGNED_IN, true).putLong(KEY_USER_ID, id).putString(KEY_EMAIL, email.trim()).apply()
    }

    private fun start(activity: Activity, requestCode: Int, mode: String) {
        activity.startActivityForResult(
            Intent(activity, PinkfongIDActivity::class.java).putExtra(PinkfongIDActivity.EXTRA_MODE, mode),
            requestCode
        )
    }

    private companion object {
        const val PREFS = "stand_in_pinkfongid"
        const val KEY_SIGNED_IN = "signed_in"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
    }
}
