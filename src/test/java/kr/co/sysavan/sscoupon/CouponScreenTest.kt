package kr.co.sysavan.sscoupon

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CouponScreenTest {
    private val base = "http://127.0.0.1:8080/coupon"

    private fun open(config: String?): SSCouponActivity {
        // The locale is fixed so the appended language parameter is "en", as the expected URLs
        // assume.
        Locale.setDefault(Locale.ENGLISH)
        val intent = Intent(RuntimeEnvironment.getApplication(), SSCouponActivity::class.java)
        if (config != null) intent.putExtra("config", config)
        return Robolectric.buildActivity(SSCouponActivity::class.java, intent).setup().get()
    }

    /**
     * The helper asserts the client claims the command URL. It then idles the main looper so
     * anything the command posted has run before the loaded URL is read.
     */
    private fun command(a: SSCouponActivity, url: String): String? {
        val view = a.findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, url))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(view).lastLoadedUrl
    }

    private fun visible(a: SSCouponActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    // The coupon page opens with its query; register, check and close work as commands.
    @Test
    fun couponRegistersThenChecksAndCloses() {
        val a = open("""{"url":"$base","overwriteuseragent":true}""")
        val view = a.findViewById<WebView>(R.id.webview)
        assertEquals("$base?language=en&package=kr.co.sysavan.cartown_android_googlemarket&version=1.0&os="
            + android.os.Build.VERSION.RELEASE, shadowOf(view).lastLoadedUrl)
        assertEquals("SSCoupon_aos", view.settings.userAgentString)
        // overview is not set, so loadWithOverviewMode stays off.
        assertFalse(view.settings.loadWithOverviewMode)

        // A successful register loads next_url and stores GIFT6. The check on the next line
        // depends on this order.
        assertEquals("$base/done", command(a, "sscoupon://c?action=register&status=success&coupon_code=GIFT6&item_id=car1&next_url=$base/done"))
        // GIFT6 was registered just above, so the check must take yes_next_url.
        assertEquals("$base/used", command(a, "sscoupon://c?action=check_alreadyused&coupon_code=GIFT6&yes_next_url=$base/used&no_next_url=$base/new"))
        command(a, "sscoupon://c?action=close")
        assertTrue(a.isFinishing)
    }

    @Test
    fun failedRegisterStoresNothingAndSetLoadsItsUrl() {
        val a = open("""{"url":"$base"}""")
        // A failed status still loads next_url but must store nothing. The store is never cleared
        // between tests, so codes differ from test to test.
        assertEquals("$base/retry", command(a, "sscoupon://c?action=register&status=invalid&coupon_code=FAIL1&next_url=$base/retry"))
        assertFalse(CouponManager.hasCoupon("FAIL1"))
        assertEquals("$base/new", command(a, "sscoupon://c?action=check_alreadyused&coupon_code=FAIL1&yes_next_url=$base/used&no_next_url=$base/new"))
        // set with load_url loads that URL.
        assertEquals("$base/next", command(a, "sscoupon://c?action=set&enable_backbutton=false&load_url=$base/next"))
        // set without load_url and an unknown action leave the page as it is
        assertEquals("$base/next", command(a, "sscoupon://c?action=set&enable_backbutton=true"))
        // An unknown action loads nothing.
        assertEquals("$base/next", command(a, "sscoupon://c?action=unknown"))
        // the same command again within 2 seconds is skipped
        assertEquals("$base/next", command(a, "sscoupon://c?action=unknown"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun callbacksThatHandleACommandStopTheViewsOwnNavigation() {
        val a = open("""{"url":"$base"}""")
        val seen = mutableListOf<String>()
        // This fresh config, with callbacks attached, replaces the one the activity read from its
        // intent.
        val config = CouponConfig()
        config.load(org.json.JSONObject("""{"url":"$base"}"""))
        config.couponCallback = object : CouponCallback {
            override fun onRegisterSuccess(view: SSCouponWebView, coupon: CouponManager.Coupon, nextUrl: String): Boolean {
                seen.add("ok ${coupon.couponCode} ${coupon.itemId}"); return true
            }
            override fun onRegisterFail(view: SSCouponWebView, status: String, nextUrl: String): Boolean {
                seen.add("fail $status"); return true
            }
        }
        // The check callback returns true, so neither the yes nor the no URL may load. The
        // unchanged URL on the check line below proves this.
        config.checkCallback = CheckCallback { _, code, _, _, _ -> seen.add("check $code"); true }
        val coupon = a.findViewById<SSCouponWebView>(R.id.coupon_view)
        coupon.configure(config, object : SSCouponWebView.WebViewListener {
            override fun onClose() {}
            override fun onBackEnabledChanged(enabled: Boolean) {}
        })
        // Read after configure, so it is whatever was last loaded before the commands run.
        val start = shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        command(a, "sscoupon://c?action=register&status=success&coupon_code=CB1&item_id=car2&next_url=$base/x")
        // Any status other than success reaches onRegisterFail with the status string as given.
        command(a, "sscoupon://c?action=register&status=used&coupon_code=CB2&next_url=$base/x")
        assertEquals(start, command(a, "sscoupon://c?action=check_alreadyused&coupon_code=CB1&yes_next_url=$base/y"))
        assertEquals(listOf("ok CB1 car2", "fail used", "check CB1"), seen)
        // A success handled by the callback must still leave the coupon stored.
        assertTrue(CouponManager.hasCoupon("CB1"))
    }

    @Test
    fun failurePageBackGoesBackAndCloseButtonFinishes() {
        val a = open("""{"url":"$base"}""")
        val view = a.findViewById<WebView>(R.id.webview)
        val client = shadowOf(view).webViewClient
        // The loading page is hidden first, so the visibility checks below see only the failure
        // page.
        client.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        assertFalse(visible(a, R.id.loading_now_page))
        // the pages the web view has shown
        shadowOf(view).pushEntryToHistory(command(a, "$base/page"))
        shadowOf(view).pushEntryToHistory(command(a, "$base/page2"))
        client.onReceivedError(view, -2, "host lookup", "$base/page2")
        assertTrue(visible(a, R.id.loading_fail_page))
        // Back must load the entry before the failed one.
        a.findViewById<View>(R.id.back_button).performClick()
        assertEquals("$base/page", shadowOf(view).lastLoadedUrl)
        client.onPageFinished(view, "$base/page")
        assertFalse(visible(a, R.id.loading_fail_page))
        a.findViewById<View>(R.id.close_button).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun missingOrBadConfigIsLoggedAndTheCouponPageStillOpens() {
        // "[1]" is valid JSON but an array, not an object. It must be logged once, the same as a
        // missing config.
        for (config in listOf(null, "[1]")) {
            ShadowLog.clear()
            val a = open(config)
            assertEquals(1, ShadowLog.getLogsForTag("sscoupon").size)
            assertTrue(shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl.startsWith("null?language=en&"))
        }
    }
}
