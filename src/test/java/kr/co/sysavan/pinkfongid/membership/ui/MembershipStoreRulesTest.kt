package kr.co.sysavan.pinkfongid.membership.ui

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipStoreRulesTest {

    /**
     * flags is pasted inside the JSON object as it is, so it must begin with a comma; the sku is
     * "sku." followed by the type.
     */
    private fun interactive(type: String, flags: String = "") =
        Gson().fromJson("""{"inapp": {"inapp_id": "sku.$type"}, "type": "$type" $flags}""", Product.Interactive::class.java)

    /**
     * inApp = false leaves out the inapp key, which the handler answers with Error.
     */
    private fun ptv(flags: String = "", inApp: Boolean = true) =
        Gson().fromJson("""{${if (inApp) "\"inapp\": {\"inapp_id\": \"sku.ptv\"}," else ""} "order": 1 $flags}""", Product.Ptv::class.java)

    /**
     * The handler checks a product against the whole page, which always includes the product
     * itself.
     */
    private fun checkInteractive(product: Product.Interactive, others: List<Product.Interactive> = emptyList(), loggedIn: Boolean = true) =
        InteractiveProductCaseHandler().check(ProductBundle.Interactive(product, loggedIn), others + product)

    private fun checkPtv(product: Product.Ptv, others: List<Product.Ptv> = emptyList(), loggedIn: Boolean = true) =
        PtvProductCaseHandler().check(ProductBundle.Ptv(product, loggedIn), others + product)

    @Test
    fun interactiveCaseHandlerAnswers() {
        val subs = "TOTAL_SUBS"
        val item = "NC_ITEM"
        assertEquals(Answer.Possible, checkInteractive(interactive(subs)))
        assertEquals(Answer.Warning(PurchaseStatus.NOT_LOGGED_IN), checkInteractive(interactive(item), loggedIn = false))
        assertEquals(Answer.Impossible(PurchaseStatus.ALREADY_OWNED), checkInteractive(interactive(subs, ""","is_subscribed": true""")))
        assertEquals(Answer.Impossible(PurchaseStatus.OTHER_STORE), checkInteractive(interactive(item, ""","is_subscribed_from_other_stores": true""")))
        assertEquals(Answer.Impossible(PurchaseStatus.SCHEDULED_SALE), checkInteractive(interactive(item, ""","is_scheduled_sale": true""")))
        assertEquals(Answer.Impossible(PurchaseStatus.NOT_SUPPORTED_COUNTRY), checkInteractive(interactive(item, ""","is_not_supported_country": true""")))
        val heldByOther = interactive(subs, ""","is_binding_total_subs_by_other_id": true""")
        // An item is blocked when some total subscription on the page is bound to another id.
        assertEquals(Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID), checkInteractive(interactive(item), listOf(heldByOther)))
        assertEquals(Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID), checkInteractive(interactive(item, ""","is_binding_nc_item_by_other_id": true""")))
        val heldHere = interactive(subs, ""","is_binding_total_subs_by_current_id": true""")
        // A total subscription bound to the current id makes an item a warning, while the
        // subscription itself stays possible.
        assertEquals(Answer.Warning(PurchaseStatus.COVERED_BY_TOTAL_SUBS), checkInteractive(interactive(item), listOf(heldHere)))
        assertEquals(Answer.Possible, checkInteractive(interactive(subs), listOf(heldHere)))
        // An unknown type, or a product without inapp, is answered with Error.
        assertEquals(Answer.Error, checkInteractive(interactive("OTHER")))
        assertEquals(Answer.Error, checkInteractive(Gson().fromJson("""{"type": "$subs"}""", Product.Interactive::class.java)))
    }

    @Test
    fun ptvCaseHandlerAnswers() {
        assertEquals(Answer.Possible, checkPtv(ptv()))
        assertEquals(Answer.Warning(PurchaseStatus.NOT_LOGGED_IN), checkPtv(ptv(), loggedIn = false))
        // For ptv, a product ready for a down or up grade counts as already owned.
        assertEquals(Answer.Impossible(PurchaseStatus.ALREADY_OWNED), checkPtv(ptv(""","is_ready_for_down_up_grade": true""")))
        assertEquals(Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID), checkPtv(ptv(), listOf(ptv(""","is_binding_ptv_subs_by_other_id": true"""))))
        assertEquals(Answer.Impossible(PurchaseStatus.OWNED_BY_OTHER_ID), checkPtv(ptv(), listOf(ptv(""","is_binding_total_subs_by_other_id": true"""))))
        assertEquals(Answer.Warning(PurchaseStatus.COVERED_BY_TOTAL_SUBS), checkPtv(ptv(), listOf(ptv(""","is_binding_total_subs_by_current_id": true"""))))
        assertEquals(Answer.Possible, checkPtv(ptv(), listOf(ptv(""","is_binding_ptv_subs_by_current_id": true"""))))
        assertEquals(Answer.Error, checkPtv(ptv(inApp = false)))
    }

    @Test
    fun productBundleStates() {
        val plain = ProductBundle.Ptv(ptv(), true)
        assertFalse(plain.isBadgeInvisible() || plain.isOriginalPriceInvisible() || plain.isDiscountRateInvisible())
        val subscribed = ProductBundle.Interactive(interactive("TOTAL_SUBS", ""","is_subscribed": true"""), true)
        assertTrue(subscribed.isBadgeInvisible())
        assertFalse(subscribed.isOriginalPriceInvisible())
        val abroad = ProductBundle.Interactive(interactive("NC_ITEM", ""","is_not_supported_country": true"""), true)
        assertTrue(abroad.isOriginalPriceInvisible())
        assertFalse(abroad.isDiscountRateInvisible())

        // Prices are in micros, so the rate compares sale against original, e.g. 7_000_000 against
        // 10_000_000 gives (1 - 0.7) × 100 = 30.
        fun rate(sale: Long, original: Long, flags: String = "") = ProductBundle.Ptv(ptv(flags).apply {
            saleDetail = SkuDetail.Google(priceAmountMicros = sale)
            originalDetail = SkuDetail.Google(priceAmountMicros = original)
        }, true).checkDiscountRate()
        assertEquals(30, rate(7_000_000, 10_000_000))
        // There is no rate when the sale price is not below the original, during a scheduled sale,
        // or for an Amazon detail, which carries no micros.
        assertNull(rate(10_000_000, 10_000_000))
        assertNull(rate(12_000_000, 10_000_000))
        assertNull(rate(7_000_000, 10_000_000, ""","is_scheduled_sale": true"""))
        assertNull(ProductBundle.Ptv(ptv().apply { saleDetail = SkuDetail.Amazon("s", "$1", "subs") }, true).checkDiscountRate())
    }

    @Test
    fun dialogFactoryCases() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val product = interactive("NC_ITEM")
        val answers = mutableListOf<Any>()

        // purchaseStatus decides the dialog's text and buttons; the neutral button on the
        // not-logged-in dialog is the login choice.
        product.purchaseStatus = PurchaseStatus.NOT_LOGGED_IN
        PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, product) { answers += it })
        pressDialog(DialogInterface.BUTTON_NEUTRAL)
        product.purchaseStatus = PurchaseStatus.COVERED_BY_TOTAL_SUBS
        PurchasableDialogFactory.show(PurchasableDialogFactory.Params(activity, product) { answers += it })
        assertEquals(activity.getString(R.string.membership_warning_covered_by_total_subs), latestDialog()!!.message())
        // The covered-by-total-subs warning offers no login button.
        assertEquals(View.GONE, (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(
            PurchasableDialogFactory.CallbackData(PurchasableDialogFactory.Case.LoginWhenPurchase, product),
            PurchasableDialogFactory.CallbackData(PurchasableDialogFactory.Case.Purchase, product)
        ), answers)

        answers.clear()
        product.purchaseStatus = PurchaseStatus.OWNED_BY_OTHER_ID
        UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, product) { answers += it })
        // Owned by another id offers login through the neutral button; a scheduled sale only
        // offers confirm.
        pressDialog(DialogInterface.BUTTON_NEUTRAL)
        product.purchaseStatus = PurchaseStatus.SCHEDULED_SALE
        UnPurchasableDialogFactory.show(UnPurchasableDialogFactory.Params(activity, product) { answers += it })
        assertEquals(activity.getString(R.string.membership_impossible_scheduled_sale), latestDialog()!!.message())
        assertEquals(View.GONE, (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(UnPurchasableDialogFactory.Case.Login, UnPurchasableDialogFactory.Case.Confirm), answers)

        answers.clear()
        // A server error offers Retry through the positive button; with no connection there is
        // only the negative Confirm.
        StateDialogFactory.show(StateDialogFactory.Params(activity, State.ServerError) { answers += it })
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        StateDialogFactory.show(StateDialogFactory.Params(activity, State.NotConnectedToInternet) { answers += it })
        assertEquals(activity.getString(R.string.membership_unknown_host), latestDialog()!!.message())
        assertEquals(View.GONE, (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(StateDialogFactory.Case.Retry, StateDialogFactory.Case.Confirm), answers)
    }

    @Test
    fun kidsLockRunsOnlyOnTheRightAnswer() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        // The game's way in, then the store's.
        kr.co.sysavan.pinkfongid.membership.KidsLock.show(activity, { results += true }, { results += false })
        answerKidsLock(right = false)
        kr.co.sysavan.pinkfongid.membership.KidsLock.show(activity, { results += true }, { results += false })
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // This entry takes only a success callback, so nothing is recorded unless the answer is
        // right.
        KidsLock(activity, { results += true }).show()
        answerKidsLock(right = true)
        assertEquals(listOf(false, false, true), results)
    }
}
