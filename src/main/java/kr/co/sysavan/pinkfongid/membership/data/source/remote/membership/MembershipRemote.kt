/*
 * Defines the suspend operations a membership backend offers, each taking any Request and
 * returning a Result. Implementations such as BaseMembershipRemote check the concrete request type
 * at runtime.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

interface MembershipRemote {
    suspend fun <T : Request> register(request: T): Result<RegisterResponse>
    suspend fun <T : Request> verify(request: T): Result<RegisterResponse>
    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>

    suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse>
}
