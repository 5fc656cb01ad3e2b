package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import kr.co.sysavan.anicommon.AboutActivity as ParentNoticeActivity

@RunWith(RobolectricTestRunner::class)
class AboutScreensTest {
    /**
     * A getter, because Robolectric gives each test a new application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    private fun network(info: NetworkInfo?) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(info)
    }

    /**
     * Every test starts on Wi-Fi; a test that needs another network switches it.
     */
    @Before
    fun wifi() {
        Locale.setDefault(Locale.ENGLISH)
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(app, cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun web(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webview))
    /**
     * createdFromResId gives the resource the drawable came from, so images are compared by id.
     */
    private fun imageOf(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    // The game's about_parent opens the parent notice with the device language; close finishes.
    @Test
    fun parentNoticeLoadsUrlWithLanguageAndCloses() {
        val a = open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/notices/app")
        // The URL had no query, so language is joined with ?.
        assertEquals("http://127.0.0.1:8080/notices/app?language=en", web(a).lastLoadedUrl)
        assertEquals(R.drawable.title_to_parent, imageOf(a, R.id.img_title))
        a.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun languageJoinsAnExistingQueryOnce() {
        val a = open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/n?x=1")
        assertEquals("http://127.0.0.1:8080/n?x=1&language=en", web(a).lastLoadedUrl)
        val b = open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/n?language=ko")
        // A URL that already carries language is left as it is, neither duplicated nor replaced.
        assertEquals("http://127.0.0.1:8080/n?language=ko", web(b).lastLoadedUrl)
    }

    @Test
    fun withoutNetworkBothAboutScreensToastAndLoadNothing() {
        // A null active network means no connection at all.
        network(null)
        val a = open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/n")
        assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast())
        assertNull(web(a).lastLoadedUrl)
        val b = open(AboutActivity::class.java, "notice_url" to "http://127.0.0.1:8080/notice")
        // The toast count adds up across openings, so 2 means each screen toasted once.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(web(b).lastLoadedUrl)
        // a mobile network of unknown subtype counts as none
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/n")
        // A third toast shows the mobile network was treated like no network.
        assertEquals(3, ShadowToast.shownToastCount())
    }

    // The titled page sets its images by title and language, then loads the URL as given.
    @Test
    fun titledPageImagesFollowTitleAndLanguage() {
        val cases = listOf(
            Triple("privacy", "ko", R.drawable.title_privacy_ko),
            Triple("terms", "ko", R.drawable.title_terms_ko),
            Triple("other", "ko", R.drawable.title_notice_ko),
            Triple("privacy", "en", R.drawable.title_privacy),
            Triple("terms", "en", R.drawable.title_terms),
            Triple("notice", "en", R.drawable.title_notice))
        for ((title, lang, image) in cases) {
            // With type "new" the URL is loaded as given, with no language appended.
            val a = open(ParentNoticeActivity::class.java, "type" to "new", "title" to title,
                "lang" to lang, "url" to "http://127.0.0.1:8080/$title")
            assertEquals("$title/$lang", image, imageOf(a, R.id.img_title))
            assertEquals(R.drawable.header_image, imageOf(a, R.id.img_header))
            assertEquals(R.drawable.btn_close_image, imageOf(a, R.id.btn_close))
            assertEquals("http://127.0.0.1:8080/$title", web(a).lastLoadedUrl)
        }
    }

    // Links in both about pages.
    @Test
    fun linksStayInPlaceOrGoToOtherApps() {
        val parent = open(ParentNoticeActivity::class.java, "url" to "http://127.0.0.1:8080/n")
        val tabbed = open(AboutActivity::class.java, "notice_url" to "http://127.0.0.1:8080/notice")
        for (a in listOf(parent, tabbed)) {
            val view = a.findViewById<WebView>(R.id.webview)
            val client = shadowOf(view).webViewClient
            // False lets the web view load http and https links in place.
            assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/page"))
            // sms, tel, mailto and other schemes each start an activity. nextStartedActivity takes
            // them off one at a time.
            assertTrue(client.shouldOverrideUrlLoading(view, "sms:010"))
            assertEquals(Intent.ACTION_SENDTO, shadowOf(a).nextStartedActivity.action)
            assertTrue(client.shouldOverrideUrlLoading(view, "tel:010"))
            assertEquals(Intent.ACTION_DIAL, shadowOf(a).nextStartedActivity.action)
            assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com"))
            val mail = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:help@example.com", mail.dataString)
            // Only the tabbed screen fills the mail body, and that body starts with "PkgName: ".
            assertEquals(a === tabbed, mail.getStringExtra(Intent.EXTRA_TEXT)?.startsWith("PkgName: ") == true)
            assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"))
            val other = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, other.action)
            assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE))
            // with no app for the scheme the web view keeps it; with none for sms, tel or mail the page stays
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            // An unresolved scheme then falls back to the web view.
            assertFalse(client.shouldOverrideUrlLoading(view, "market://details?id=x"))
            // sms, tel and mail are still claimed, so the page stays put.
            for (link in listOf("sms:010", "tel:010", "mailto:help@example.com")) assertTrue(client.shouldOverrideUrlLoading(view, link))
            // This is reset before the next screen's checks, which expect activities to start.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        }
    }

    // The tabbed about screen: notice first, tabs load, set the title and log; rotation keeps the tab.
    @Test
    fun tabsLoadTheirPagesAndRotationKeepsTheChoice() {
        // The controller is kept so the configuration change runs on this same activity.
        val controller = Robolectric.buildActivity(AboutActivity::class.java, Intent(app, AboutActivity::class.java)
            .putExtra("recommend_url", "http://127.0.0.1:8080/recommend")
            .putExtra("notice_url", "http://127.0.0.1:8080/notice")
            .putExtra("staff_url", "http://127.0.0.1:8080/staff")
            .putExtra("ssbooks_url", "http://127.0.0.1:8080/ssbooks")).setup()
        val a = controller.get()
        // The notice tab comes first, although recommend is listed first in the intent.
        assertEquals("http://127.0.0.1:8080/notice", web(a).lastLoadedUrl)
        val portrait = a.findViewById<View>(R.id.tab_portrait)
        assertTrue(portrait.findViewById<View>(R.id.tab_notice).isSelected)
        val tabs = listOf(
            Triple(R.id.tab_recommend, "recommend", R.drawable.tab_title_recommend),
            Triple(R.id.tab_staff, "staff", R.drawable.tab_title_staff),
            Triple(R.id.tab_ssbooks, "ssbooks", R.drawable.tab_title_ssbooks),
            Triple(R.id.tab_notice, "notice", R.drawable.tab_title_notice))
        for ((id, name, image) in tabs) {
            // The log is cleared per tab so single() sees only this click's event.
            ShadowLog.clear()
            portrait.findViewById<View>(id).performClick()
            assertEquals("http://127.0.0.1:8080/$name", web(a).lastLoadedUrl)
            assertEquals(image, imageOf(a, R.id.img_title))
            assertEquals("ab_$name", ShadowLog.getLogsForTag("EventLogger").single().msg)
        }
        // Staff is left selected so the rotation below can show the choice survives.
        portrait.findViewById<View>(R.id.tab_staff).performClick()
        assertFalse(portrait.findViewById<View>(R.id.tab_notice).isSelected)

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(a.resources.configuration))
        // The same instance means the activity handled the change itself instead of being
        // recreated. The tab and page therefore stay without saved state.
        assertTrue(a === controller.get())
        val landscape = a.findViewById<View>(R.id.tab_landscape)
        assertEquals(View.VISIBLE, landscape.visibility)
        assertEquals(View.GONE, portrait.visibility)
        // The selection must carry over to the landscape tab strip.
        assertTrue(landscape.findViewById<View>(R.id.tab_staff).isSelected)
        assertEquals("http://127.0.0.1:8080/staff", web(a).lastLoadedUrl)
    }
}
