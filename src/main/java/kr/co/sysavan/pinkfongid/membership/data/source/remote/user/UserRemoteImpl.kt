/*
 * Adapts a PinkfongID instance to UserRemote by forwarding each call and turning its outcomes into
 * Booleans, Results or a PidUserInfo. Only login reads its request, which must be a LoginRequest
 * carrying an activity and request code. Token refresh checks login state first, so a logged-out
 * user gets a successful null rather than an error.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.logout
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens

internal class UserRemoteImpl(private val pinkfongID: PinkfongID) : UserRemote {

    @AnyThread
    override suspend fun <T : Request> login(request: T?): Boolean {
        require(request is LoginRequest)
        pinkfongID.login(request.activity, request.requestCode)
        // Returns true whenever the login call is made; nothing from that call is checked.
        return true
    }

    @AnyThread
    override suspend fun <T : Request> logout(request: T?) = pinkfongID.logout().success

    @WorkerThread
    override suspend fun <T : Request> refreshToken(request: T?): Result<String?> {
        if (!isLoggedIn()) {
            return Result.success(null)
        }

        // A successful refresh yields the fresh access token, while a failed one maps to the
        // PidAccessTokenFreshFail error state.
        val response = pinkfongID.performActionWithFreshTokens()
        return if (response.success) {
            Result.success(response.accessToken)
        } else {
            Result.error(State.PidAccessTokenFreshFail)
        }
    }

    @AnyThread
    override suspend fun <T : Request> getInfo(request: T?) =
        PidUserInfo(pinkfongID.userID, pinkfongID.userEmail)

    @AnyThread
    override fun isLoggedIn() = pinkfongID.isLoggedIn()
}
