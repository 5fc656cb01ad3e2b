package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import kr.co.sysavan.kidslock.KidsLock

/**
 * Opens a web page of the store (terms, notice, privacy, shop, banner link) once the kids lock has
 * passed. Custom Tabs are not served here, so the page opens with ACTION_VIEW and this activity
 * finishes at once.
 */
class CustomTabWebActivity : Activity() {

    companion object {
        private const val EXTRA_URL = "url"

        /**
         * Nothing is started until the kids lock passes; the URL travels in the EXTRA_URL extra.
         */
        fun showKidsLockAndStart(context: Context, url: String) {
            KidsLock(context, {
                context.startActivity(Intent(context, CustomTabWebActivity::class.java).putExtra(EXTRA_URL, url))
            }).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra opens nothing, yet the activity still finishes below, so it never stays
        // on screen.
        intent.getStringExtra(EXTRA_URL)?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
        finish()
    }
}
