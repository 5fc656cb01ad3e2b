package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.MembershipActivity

/**
 * What the game calls. Each call runs on a worker thread through the membership use case and
 * answers on the main thread through its callback, with the ids (skus) of the owned items.
 * MembershipManager.init must have run.
 */
object Membership {
    private const val MORE_APPS_URL = "https://www.studio.example/apps/"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun pinkfongId(): PinkfongID = MembershipManager.getPinkfongId()

    /**
     * Registers the store's receipts with the server and answers the owned item ids.
     */
    @JvmStatic
    fun sync(params: SyncParams) {
        scope.launch {
            val result = withContext(Dispatchers.IO) { useCase().sync() }
            params.callback?.invoke(result.toIds())
        }
    }

    /**
     * Buys params.sku from the store, registers the receipt and answers the owned item ids; a
     * cancelled purchase answers State.PurchaseUserCanceled.
     */
    @JvmStatic
    fun purchase(params: PurchaseParams) {
        scope.launch {
            val result = withContext(Dispatchers.IO) { useCase().purchase(params) }
            params.callback?.invoke(result.toIds())
        }
    }

    /**
     * Signs the user out and answers the ordinal of a LogoutResult.
     */
    @JvmStatic
    fun signOut(activity: Activity, callback: (Int) -> Unit) {
        scope.launch {
            val isLoggedOut = withContext(Dispatchers.IO) { useCase().logout() }
            callback((if (isLoggedOut) LogoutResult.Ok else LogoutResult.Fail).ordinal)
        }
    }

    /**
     * Opens the membership store; when it closes, the caller's onActivityResult gets requestCode.
     */
    @JvmStatic
    fun openMembershipPage(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, MembershipActivity::class.java), requestCode)
    }

    @JvmStatic
    fun openMoreApps(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MORE_APPS_URL)))
    }

    private fun useCase() = Injector.provideMembershipUseCase(MembershipManager.context)

    private fun Result<List<OwnedItem>>.toIds(): Result<List<String>> = when (this) {
        is Result.Success -> Result.success(data.map { it.sku }, state)
        is Result.Error -> this
    }
}
