package kr.co.sysavan.pinkfongid.membership.util

import android.util.Log
import kr.co.sysavan.pinkfongid.membership.MembershipManager

/**
 * Debug log of the library; written only while it runs against the test servers.
 */
object Logger {
    private const val TAG = "Membership"

    /**
     * The object itself, for callers written against an instance.
     */
    val instance: Logger
        get() = this

    fun log(message: String) {
        // Nothing is logged unless MembershipManager.isTest is true.
        if (MembershipManager.isTest) Log.d(TAG, message)
    }
}

/**
 * The same log under the name most of the library uses.
 */
object Common {
    fun log(message: String) = Logger.log(message)
}
