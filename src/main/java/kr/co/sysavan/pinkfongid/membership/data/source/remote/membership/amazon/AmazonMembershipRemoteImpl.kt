package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.util.Common

/**
 * Membership remote of the Amazon market: registers Amazon receipts, with the sandbox flag.
 */
internal class AmazonMembershipRemoteImpl(apiService: MembershipApiService) : BaseMembershipRemote(apiService) {
    @WorkerThread
    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        // Any other Request throws IllegalArgumentException instead of coming back as an error
        // result.
        require(request is ReceiptRequest)
        Common.log("[Receipts register] $request")
        // A missing receipt body fails the cast and comes back as an error result
        return loadRemote {
            // Arguments follow the service's order: header map, market name, application id, then
            // the receipt body.
            apiService.registerIAPReceipts(
                request.header.headerMap,
                request.marketName,
                request.applicationId,
                request.body as IAPReceipts.Amazon
            )
        }
    }
}
