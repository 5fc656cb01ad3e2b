package kr.co.sysavan.ssboard

import android.content.Intent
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
class BoardScreenTest {
    private fun open(config: String?): SSBoardActivity {
        // The locale is fixed so the language parameter the assertions expect is "en" on any
        // machine.
        Locale.setDefault(Locale.ENGLISH)
        val intent = Intent(RuntimeEnvironment.getApplication(), SSBoardActivity::class.java)
        if (config != null) intent.putExtra("config", config)
        // setup() runs create, start and resume, so the start URL has been loaded when this
        // returns.
        return Robolectric.buildActivity(SSBoardActivity::class.java, intent).setup().get()
    }

    private fun visible(a: SSBoardActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    // The board loads its start URL with its settings, shows loading and failure pages,
    // goes back with back, and closes by command or button.
    @Test
    fun boardLoadsConfiguredUrlAndClosesOnCommand() {
        // Here "overwriteuseragent" is the string "true"; the coupon test passes a JSON boolean.
        // Both must turn the agent override on.
        val a = open("""{"url":"http://127.0.0.1:8080/board","overview":true,"overwriteuseragent":"true"}""")
        val view = a.findViewById<WebView>(R.id.webview)
        val web = shadowOf(view)
        // The whole URL is compared, so the order of the appended parameters matters: language,
        // package, version, then os.
        assertEquals("http://127.0.0.1:8080/board?language=en&package=kr.co.sysavan.cartown_android_googlemarket"
            + "&version=1.0&os=" + android.os.Build.VERSION.RELEASE, web.lastLoadedUrl)
        assertTrue(view.settings.loadWithOverviewMode)
        assertTrue(view.settings.useWideViewPort)
        assertEquals("SSBoard_aos", view.settings.userAgentString)
        assertTrue(visible(a, R.id.loading_now_page))
        assertFalse(visible(a, R.id.loading_fail_page))

        val client = web.webViewClient
        // Robolectric's web view fires no client callbacks itself, so page-finished is called by
        // hand. The loading page hides only then.
        client.onPageFinished(view, web.lastLoadedUrl)
        assertFalse(visible(a, R.id.loading_now_page))
        // True means the web view must not navigate to the command URL itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "ssboard://cmd?action=close"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun failurePageShowsUntilBackGoesBackAndCloseButtonFinishes() {
        // This URL already has a query, so the parameters must be joined with & rather than ?.
        val a = open("""{"url":"http://127.0.0.1:8080/board?id=3"}""")
        val view = a.findViewById<WebView>(R.id.webview)
        val web = shadowOf(view)
        val start = web.lastLoadedUrl
        assertTrue(start.startsWith("http://127.0.0.1:8080/board?id=3&language=en&"))
        // Without overview or overwriteuseragent, the settings keep the web view defaults.
        assertFalse(view.settings.useWideViewPort)
        assertFalse("SSBoard_aos" == view.settings.userAgentString)
        val client = web.webViewClient
        // links load in place through the board, other commands do nothing
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:8080/post/1"))
        assertEquals("http://127.0.0.1:8080/post/1", web.lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(view, "ssboard://cmd?action=open"))
        assertFalse(a.isFinishing)

        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(view, -2, "host lookup", "http://127.0.0.1:8080/post/1")
        // A finish that follows an error must not hide the failure page.
        client.onPageFinished(view, "http://127.0.0.1:8080/post/1")
        // the pages the web view has shown
        web.pushEntryToHistory(start)
        web.pushEntryToHistory("http://127.0.0.1:8080/post/1")
        assertTrue(visible(a, R.id.loading_fail_page))
        // Back loads the previous entry and shows the loading page until that page finishes.
        a.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(start, web.lastLoadedUrl)
        assertTrue(visible(a, R.id.loading_now_page))
        client.onPageFinished(view, web.lastLoadedUrl)
        assertFalse(visible(a, R.id.loading_fail_page))
        // the same command again within 2 seconds is skipped
        assertTrue(client.shouldOverrideUrlLoading(view, "ssboard://cmd?action=open"))
        assertEquals(start, web.lastLoadedUrl)
        a.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun missingOrBadConfigIsLoggedAndTheBoardStillOpens() {
        // null stands for a missing extra and "{not json" for text that fails to parse. Each must
        // log exactly once under "ssboard".
        for (config in listOf(null, "{not json")) {
            // The log is cleared on each pass so the count covers only this opening.
            ShadowLog.clear()
            val a = open(config)
            assertEquals(1, ShadowLog.getLogsForTag("ssboard").size)
            val web = shadowOf(a.findViewById<WebView>(R.id.webview))
            // Without a URL, the parameters are appended to "null", and the board still stays
            // open.
            assertTrue(web.lastLoadedUrl.startsWith("null?language=en&"))
            assertFalse(a.isFinishing)
        }
    }
}
