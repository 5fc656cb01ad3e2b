/*
 * Bridges native game code and the membership library: static entry points start sign-in, sign-up,
 * purchase, sync and web-page requests, and results come back through library callbacks or
 * onActivityResult. Each result is wrapped in a Runnable and handed to the CommonGLQueueMessage
 * given to setQueueMessage, and each Runnable calls one of the two external functions. The
 * activity, application and queue are shared mutable state set by the host. Calls that need them
 * do nothing while they are null. Owned item ids come back without the package prefix, and it is
 * added before they are sent.
 */
package kr.co.sysavan.anicommon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kr.co.sysavan.pinkfongid.AuthCallback
import kr.co.sysavan.pinkfongid.AuthResult
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.Membership
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage

object MembershipProxy {
  /**
   * Native code receives these as ordinals, so reordering or inserting constants shifts the
   * numbers it sees; for example, CHECK_AUTHORIZED is sent as 2.
   */
  enum class RequestType {
    UNKNOWN,
    CHECK_GEOIP,
    CHECK_AUTHORIZED,
    SIGN_UP,
    SIGN_IN,
    SIGN_OUT,
    MY_INFO,
    PURCHASE_INAPP,
    PURCHASE_SUBSCRIPTION,
    RESTORE,
    SYNC_OWNED,
  }

  /**
   * purchase maps its int argument by ordinal: 0 is NONCONSUMABLE, 1 is CONSUMABLE, and any other
   * value becomes SUBSCRIPTION.
   */
  enum class ItemType {
    NONCONSUMABLE,
    CONSUMABLE,
    SUBSCRIPTION
  }

  /**
   * Prepended to every owned or purchased id before it is sent to native code.
   */
  private const val IAP_Prefix = "kr.co.sysavan."
  private const val ServiceURL1 = "http://i.studio-links.example/L/9403/"
  private const val ServiceURL2 = "http://i.studio-links.example/L/9401/"
  private const val ServiceURL3 = "http://i.studio-links.example/L/9397/"
  private const val PrivacyKoURL = "https://www.studio.example/ko/privacy/"
  private const val PrivacyEnURL = "https://www.studio.example/en/privacy/"
  private const val TermsAndConditionsURL = "https://pid.kidsbrand.example/terms?type=terms-and-conditions"
  private const val OpenSourceLicenseURL = "https://fs.studio.example/notices/studio.example_cocosopensourcelicenses_android_googlemarket"

  /**
   * Null until the host calls the setters; entry points that need them skip their work while they
   * are null.
   */
  private var activity: Activity? = null
  private var application: Application? = null
  private var queueMessage: CommonGLQueueMessage? = null

  /**
   * Bound to the main looper, so progress changes, sign-out and more-apps requests run on the UI
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  // Request codes checked in onActivityResult
  private const val REQUEST_PID = 1
  /**
   * REQUEST_PID is used for sign-up, sign-in and my info, and REQUEST_MEMBERSHIP for the
   * membership page; onActivityResult branches on them.
   */
  private const val REQUEST_MEMBERSHIP = 2

  /**
   * Called only from MembershipResultRunnable and OwnedItemsRunnable, so they run wherever the
   * queue executes those Runnables.
   */
  external fun nativeSendMembershipResult(requestType: Int, userEmail: String)
  external fun nativeSendOwnedItems(requestType: Int, items: ArrayList<String>)

  /**
   * Dropped silently if no queue has been set yet.
   */
  internal fun sendMembershipResult(requestType: Int, userEmail: String) {
    queueMessage?.run(MembershipResultRunnable(requestType, userEmail))
  }

  private fun sendOwnedItems(requestType: Int, items: ArrayList<String>) {
    queueMessage?.run(OwnedItemsRunnable(requestType, items))
  }

  /**
   * The posted Runnable casts the activity to GameActivity.
   */
  private fun progress(show: Boolean) {
    activity?.let {
      handler.post(ProgressRunnable(it, show))
    }
  }

  /**
   * On failure nothing is sent; on success the library's current user email goes out as
   * CHECK_AUTHORIZED.
   */
  private fun authenticationResult(authResult: AuthResult) {
    if (!authResult.isSuccess) return

    Membership.pinkfongId().isAuthorized()
    val email = Membership.pinkfongId().userEmail()
    sendMembershipResult(RequestType.CHECK_AUTHORIZED.ordinal, email)
  }

  @JvmStatic
  private fun moreApps() {
    activity?.let {
      handler.post { Membership.openMoreApps(it) }
    }
  }


  // Turns owned item ids into full in-app product ids
  private fun convertOwnedItemsToInAppIds(owned: List<String>): ArrayList<String> {
    // For example, ["abc"] becomes ["kr.co.sysavan.abc"]; an empty list gives an empty list.
    val result = ArrayList<String>()
    owned.forEach {
      result.add(IAP_Prefix + it)
    }
    return result
  }

  /**
   * Success is reported as SYNC_OWNED; Error sends nothing, so native code gets no reply.
   */
  private fun handleOwnedItem(result: Result<List<String>>) {
    when (result) {
      is Result.Success -> {
        val ids = convertOwnedItemsToInAppIds(result.data)
        sendOwnedItems(RequestType.SYNC_OWNED.ordinal, ids)
      }
      is Result.Error -> {

      }
    }
  }

  @JvmStatic
  private fun processOwnedItems() {

  }

  @JvmStatic
  private fun restore(showProgress: Boolean) {
    // Native code receives the outcome as SYNC_OWNED, not RESTORE.
    syncOwnedItem(showProgress)
  }

  @JvmStatic
  private fun openWebPage(url: String) {
    // Opens the URL with an ACTION_VIEW intent; does nothing without an activity.
    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }

  @JvmStatic
  private fun syncOwnedItem(showProgress: Boolean) {
    // Hides the progress indicator before handling the result, and only if this call showed it.
    val listener: (Result<List<String>>) -> Unit = { result ->
      if (showProgress) progress(false)
      handleOwnedItem(result)
    }

    val param = SyncParams.Builder().setCallback(listener).build()

    // Shown before the sync starts so the listener's hide always follows it.
    if (showProgress) progress(true)
    Membership.sync(param)
  }

  @JvmStatic
  fun checkGeoIP() {
    // The result arrives at CountryCodeListener, which reports it as CHECK_GEOIP.
    Membership.pinkfongId().checkGeoIp(CountryCodeListener)
  }

  @JvmStatic
  fun signUp() {
    activity?.let {
      Membership.pinkfongId().signUp(it, REQUEST_PID)
    }
  }

  @JvmStatic
  fun signIn() {
    activity?.let {
      Membership.pinkfongId().signIn(it, REQUEST_PID)
    }
  }

  @JvmStatic
  fun signOut() {
    activity?.let {
      handler.post {
        // On LogoutResult.Ok, the session is refreshed, then native code receives a SYNC_OWNED
        // list and a CHECK_AUTHORIZED result with the new state.
        Membership.signOut(it) { code: Int ->
          if (code == LogoutResult.Ok.ordinal) {
            Membership.pinkfongId().refresh(AuthCallback {
              syncOwnedItem(false)
              checkAuthorized()
            })
          }
        }
      }
    }
  }

  @JvmStatic
  fun checkAuthorized() {
    val isAuth = Membership.pinkfongId().isAuthorized()
    val email = Membership.pinkfongId().userEmail()
    // An empty string tells native code that no user is signed in.
    sendMembershipResult(RequestType.CHECK_AUTHORIZED.ordinal, if (isAuth) email else "")
  }

  @JvmStatic
  fun myInfo() {
    activity?.let {
      Membership.pinkfongId().showMyInfo(it, REQUEST_PID)
    }
  }

  @JvmStatic
  fun membershipPage() {
    activity?.let {
      Membership.openMembershipPage(it, REQUEST_MEMBERSHIP)
    }
  }

  @JvmStatic
  fun openServiceAgree1() {openWebPage(ServiceURL1)}
  @JvmStatic
  fun openServiceAgree2() {openWebPage(ServiceURL2)}
  @JvmStatic
  fun openServiceAgree3() {openWebPage(ServiceURL3)}
  @JvmStatic
  fun privacyKo() {openWebPage(PrivacyKoURL)}
  @JvmStatic
  fun privacyEn() {openWebPage(PrivacyEnURL)}
  @JvmStatic
  fun openSourceLicense() {openWebPage(OpenSourceLicenseURL)}
  @JvmStatic
  fun termsAndConditions() {openWebPage(TermsAndConditionsURL)}

  /**
   * The host activity must forward its results here, or the sign-in and membership flows never
   * report back.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQUEST_PID) {
      val authResult = AuthResult.fromActivityResult(resultCode, data)
      when {
        // Success starts a silent sync. A non-cancelled failure shows its error description as a
        // toast if it is non-empty. Cancellation shows nothing.
        authResult.isSuccess -> {
          syncOwnedItem(false)
        }
        !authResult.isCanceled() -> {
          val context = application?.applicationContext
          if (authResult.getErrorDescription(context).isNotEmpty()) {
            Toast.makeText(context, authResult.getErrorDescription(context), Toast.LENGTH_LONG).show()
          }
        }
      }
      // Runs for every outcome; it returns early unless authentication succeeded.
      authenticationResult(authResult)

    } else if (requestCode == REQUEST_MEMBERSHIP) {
      // Re-syncs owned items after the membership page closes.
      syncOwnedItem(false)
    }
  }

  @JvmStatic
  fun purchase(purchaseType: Int, productId: String) {
    // For example, purchaseType 1 gives CONSUMABLE, and 2 or 7 gives SUBSCRIPTION.
    val itemType = when(purchaseType) {
      ItemType.NONCONSUMABLE.ordinal-> ItemType.NONCONSUMABLE
      ItemType.CONSUMABLE.ordinal-> ItemType.CONSUMABLE
      else-> ItemType.SUBSCRIPTION
    }
    activity?.let {
      // A subscription result is sent as PURCHASE_SUBSCRIPTION and the other types as
      // PURCHASE_INAPP; an Error result sends nothing.
      val listener: (Result<List<String>>) -> Unit = { result ->
        val isSub = (itemType != ItemType.NONCONSUMABLE && itemType != ItemType.CONSUMABLE)
        val type = if (isSub) RequestType.PURCHASE_SUBSCRIPTION else RequestType.PURCHASE_INAPP
        when(result) {
          is Result.Success -> {
            val ids = convertOwnedItemsToInAppIds(result.data)
            sendOwnedItems(type.ordinal, ids)
          }
          is Result.Error -> {
          }
        }
      }
      // Subscriptions use the Subs builder; both other item types use the NonConsume builder.
      val params = when(itemType) {
        ItemType.NONCONSUMABLE->PurchaseParams.Google.NonConsume.Builder(it).setSku(productId).setCallback(listener).build()
        ItemType.CONSUMABLE->PurchaseParams.Google.NonConsume.Builder(it).setSku(productId).setCallback(listener).build()
        else->PurchaseParams.Google.Subs.Builder(it).setSku(productId).setCallback(listener).build()
      }
      Membership.purchase(params)
    }
  }

  /**
   * These must be called before any entry point that needs the activity, application or queue.
   */
  fun setActivity(act: Activity) {
    activity = act
  }
  fun setApplication(app: Application) {
    application = app
  }

  fun setQueueMessage(glQueue: CommonGLQueueMessage) {
    queueMessage = glQueue
  }

}
