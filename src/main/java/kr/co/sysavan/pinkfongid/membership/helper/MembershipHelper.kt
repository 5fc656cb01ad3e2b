/*
 * Declares the membership contract: the purchase, sync and owned-item requests return Unit, so the
 * interface gives them no direct result, while the local item read and permissions return values
 * at once.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

internal interface MembershipHelper {

    fun purchase(params: PurchaseParams)

    fun sync(params: SyncParams)

    fun getOwnedItems(params: OwnedItemParams)

    fun getOwnedItemsFromLocal(): List<OwnedItem>

    /**
     * The only operation here whose outcome comes back through an explicit callback.
     */
    fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit)

    fun getPermissions(): List<String>

    fun cancelAll()
}
