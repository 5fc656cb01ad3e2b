package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/**
 * Counts taps on the hidden area: access is granted on the TAP_COUNT-th tap within WINDOW_MILLIS
 * of the first one, and the count starts over.
 */
class FragmentAccessor {

    companion object {
        private const val TAP_COUNT = 10
        private const val WINDOW_MILLIS = 3000L
    }

    private var count = 0
    private var firstTapAt = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // count == 0 also covers the very first tap and the tap after a grant.
        if (count == 0 || now - firstTapAt > WINDOW_MILLIS) {
            count = 0
            firstTapAt = now
        }
        count++
        if (count < TAP_COUNT) return false
        // Example: the tenth tap within 3000 ms of the first grants access and restarts counting.
        count = 0
        return true
    }
}
