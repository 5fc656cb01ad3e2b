/*
 * Hands user auth and profile calls straight to the remote source. Login accepts only a
 * LoginRequest. Logout and token refresh drop their argument and pass null, while getInfo passes
 * its request through. isLoggedIn asks the remote on every read.
 */
package kr.co.sysavan.pinkfongid.membership.repository.user

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote

class UserRepositoryImpl(
    private val remote: UserRemote
) : UserRepository {

    @AnyThread
    override suspend fun <T : Request> login(request: T?): Boolean {
        // require throws IllegalArgumentException for null or any other Request type. After it
        // passes, the smart cast lets the remote receive a LoginRequest.
        require(request is LoginRequest)
        return remote.login(request)
    }

    @AnyThread
    override suspend fun <T : Request> logout(request: T?): Boolean = remote.logout(null)

    @WorkerThread
    override suspend fun <T : Request> refreshToken(request: T?): Result<String?> =
        remote.refreshToken(null)

    @AnyThread
    override suspend fun <T : Request> getInfo(request: T?): UserInfo? = remote.getInfo(request)

    @get:AnyThread
    override val isLoggedIn: Boolean get() = remote.isLoggedIn()
}
