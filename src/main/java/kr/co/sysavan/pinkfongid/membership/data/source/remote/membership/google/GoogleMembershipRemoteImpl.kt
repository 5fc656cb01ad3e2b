/*
 * Adapts the generic membership remote contract to Google purchases. Each method checks the
 * request's concrete type, calls the matching MembershipApiService endpoint and wraps the reply in
 * Result.success. Exceptions thrown inside the try blocks are caught and returned through
 * Result.asError rather than rethrown. Verification reuses the registration path, so both return a
 * RegisterResponse from the same endpoint.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.util.Logger
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote

internal class GoogleMembershipRemoteImpl(
        private val apiService: MembershipApiService
) : MembershipRemote {
    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        // require runs before the try block, so a request of the wrong type escapes as
        // IllegalArgumentException rather than an error Result. It also smart-casts request so the
        // OwnedItemRequest fields below are accessible.
        require(request is OwnedItemRequest)

        return try {
            // A null rgToken selects the header-based lookup. Any non-null rgToken uses the token
            // endpoint instead, which is sent no headers.
            val response = if (request.rgToken == null) {
                Logger.instance.log("[Load owned items] with access token $request")
                apiService.getOwnedIAPItems(request.header.headerMap, request.marketName, request.applicationId)
            } else {
                Logger.instance.log("[Load owned items] with rg token $request")
                apiService.getOwnedIAPItemsWithRgToken(request.marketName, request.applicationId, request.rgToken)
            }
            Logger.instance.log("[Load owned items] Success! $response")
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance.log("[Load owned items] error! ${e.printStackTrace()}")
            Result.asError(e)
        }
    }

    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        require(request is ReceiptRequest)
        Logger.instance.log("[Receipts register] $request")

        return try {
            // The body is cast to IAPReceipts.Google inside the try, so a receipt of another kind
            // throws ClassCastException and comes back as an error Result.
            val response = apiService.registerIAPReceipts(request.header.headerMap, request.marketName, request.applicationId, request.body as IAPReceipts.Google)
            Logger.instance.log("[Receipts register] Success!\n $response")
            Result.success(response)
        } catch (e: Exception) {
            Logger.instance.log("[Receipts register] error! ${e.printStackTrace()}")
            Result.asError(e)
        }
    }

    override suspend fun <T : Request> verify(request: T): Result<RegisterResponse> {
        // Delegates wholesale, so verify carries the same ReceiptRequest precondition and calls
        // the same registration endpoint.
        return register(request)
    }

    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        // The market name comes from Market.current, not from the request.
        require(request is DeleteOwnedItemsRequest.Google)
        Logger.instance.log("[Delete owned items] with rg token $request")
        return try {
            // An owner id of 0 is sent as no value
            val response = apiService.deleteOwnedItems(Market.current.marketName, request.rgToken, if (request.ownerId == 0L) null else request.ownerId)
            Result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }

}
