package kr.co.sysavan.pinkfongid.membership

import android.app.Activity

/**
 * The game's way into the parental gate: hands on to [kr.co.sysavan.kidslock.KidsLock].
 */
object KidsLock {
    @JvmStatic
    fun show(activity: Activity, onSuccess: () -> Unit, onFail: () -> Unit) {
        kr.co.sysavan.kidslock.KidsLock(activity, onSuccess, onFail).show()
    }
}
