/*
 * Turns membership requests into calls on the injected MembershipApiService, each wrapped by
 * loadRemote into a Result. Subclasses supply register, and verify reuses it. deleteOwnedItems and
 * getOwnedItems first check that the generic request is the concrete type they need, then choose
 * the endpoint and arguments from its fields.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

internal abstract class BaseMembershipRemote(
    protected val apiService: MembershipApiService
) :
    MembershipRemote {
    /**
     * Verification has no endpoint of its own: it sends the same request through the subclass's
     * register, so both return the same response shape.
     */
    @WorkerThread
    override suspend fun <T : Request> verify(request: T): Result<RegisterResponse> =
        register(request)

    @WorkerThread
    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        // A request of any other type throws IllegalArgumentException before anything is logged or
        // sent.
        require(request is DeleteOwnedItemsRequest)
        Common.log("[Delete owned items] with rg token $request")

        return loadRemote {
            // An owner id of 0 is sent as null so the query parameter is left out
            val ownerId = if(request.ownerId == 0L) null else request.ownerId

            // The market comes from the global Market.current rather than from the request, unlike
            // getOwnedItems.
            apiService.deleteOwnedItems(
                Market.current.marketName,
                request.rgToken,
                ownerId
            )
        }
    }

    @WorkerThread
    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        require(request is OwnedItemRequest)

        return loadRemote {
            // A null rgToken selects the header-authenticated call; otherwise the token goes into
            // the URL path and no headers are sent.
            if (request.rgToken == null) {
                Common.log("[Load owned items] with access token $request")
                apiService.getOwnedIAPItems(
                    request.header.headerMap,
                    request.marketName,
                    request.applicationId
                )
            } else {
                Common.log("[Load owned items] with rg token $request")
                apiService.getOwnedIAPItemsWithRgToken(
                    request.marketName,
                    request.applicationId,
                    request.rgToken
                )
            }
        }
    }
}
