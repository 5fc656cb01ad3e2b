package kr.co.sysavan.pinkfongid.membership.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.Membership
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.stubs.server.StandInServer
import kr.co.sysavan.stubs.store.BillingStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The game's side of the store: records the result it gets back. */
class CallingGameActivity : FragmentActivity() {
    var resultRequestCode: Int? = null

    @Deprecated("as the game does")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Records the request code so a test can check that the store answered the game's request.
        resultRequestCode = requestCode
    }
}

/** Starts the library against the stand-in server of a site, opens the store as the game does. */
class StoreFixture(site: String) {
    /**
     * Port 0 lets the system pick a free port; the property is set from it before init.
     */
    val server = StandInServer(site).apply { start(0) }
    val game: CallingGameActivity
    val controller: ActivityController<MembershipActivity>
    val store: MembershipActivity get() = controller.get()
    /** What the game started, with its request code. */
    val request: android.content.Intent
    val requestCode: Int

    init {
        System.setProperty(Api.LOCAL_PORT_PROPERTY, server.port().toString())
        BillingStore.reset()
        // The ptv site uses the Pinkfongtv server config, and every other site uses Interactive.
        val productServer = if (site == "ptv") Config.Server.Pinkfongtv(false) else Config.Server.Interactive(false)
        MembershipManager.init(RuntimeEnvironment.getApplication(), Config.newBuilder().setServer(productServer).setMarket(Config.Market.Google).build())
        game = Robolectric.buildActivity(CallingGameActivity::class.java).setup().get()
        Membership.openMembershipPage(game, REQUEST_MEMBERSHIP)
        val started = shadowOf(game).nextStartedActivityForResult
        request = started.intent
        requestCode = started.requestCode
        // Clears what the game started, so its queue holds nothing left over from opening the
        // store.
        shadowOf(game).clearNextStartedActivities()
        controller = Robolectric.buildActivity(MembershipActivity::class.java, request).setup()
        // The store loads its products on IO threads; the fixture is ready once the list has
        // products.
        waitUntil { !viewModel().productList.value.isNullOrEmpty() }
    }

    fun stop() {
        server.stop()
        System.clearProperty(Api.LOCAL_PORT_PROPERTY)
    }

    @Suppress("UNCHECKED_CAST")
    fun viewModel(): ProductViewModel<Product> = ViewModelProvider(store).get(
        if (MembershipManager.config.productServer is Config.Server.Pinkfongtv) kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl::class.java
        else kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl::class.java
    ) as ProductViewModel<Product>

    fun products() = viewModel().productList.value.orEmpty().map { it.product }

    /**
     * first() throws NoSuchElementException when no product has this sku.
     */
    fun product(sku: String) = products().first { it.inApp?.sku == sku }

    /** The card of the product with this sku, laid out on screen. */
    fun card(sku: String): View {
        val list = store.findViewById<RecyclerView>(R.id.product_list)
        val position = products().indexOfFirst { it.inApp?.sku == sku }
        // Only laid-out positions have a view holder, so the list is scrolled and idled before the
        // lookup.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun tap(sku: String) {
        card(sku).findViewById<View>(R.id.purchase_able_touch_area).performClick()
        idle()
    }

    fun click(id: Int) {
        store.findViewById<View>(id).performClick()
        idle()
    }

    companion object {
        const val REQUEST_MEMBERSHIP = 2
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds; the store's calls run on IO threads. */
fun waitUntil(condition: () -> Boolean) {
    // The test fails with "timed out" after 15 seconds.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Idling before each check runs any callbacks already posted to the main looper.
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun Dialog.message(): String = findViewById<TextView>(android.R.id.message).text.toString()

/** Presses a button of the latest store dialog (an AppCompat AlertDialog). */
fun pressDialog(which: Int) {
    (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    idle()
}

/** Answers the kids lock on screen, rightly or not. */
fun answerKidsLock(right: Boolean) {
    val lock = latestDialog() as AlertDialog
    // The question in the lock's message has the form "a × b"; "3 × 4" is answered 12 when right
    // and 13 when not.
    val (a, b) = Regex("(\\d+) × (\\d+)").find(lock.message())!!.destructured
    findEditText(lock.window!!.decorView)!!.setText((a.toInt() * b.toInt() + if (right) 0 else 1).toString())
    lock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * Searches depth-first and returns the first EditText it finds, or null.
 */
private fun findEditText(view: View): EditText? = when (view) {
    is EditText -> view
    is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findEditText(view.getChildAt(it)) }.firstOrNull()
    else -> null
}
