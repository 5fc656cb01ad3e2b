/*
 * Declares the account operations the membership layer needs from a remote identity source: login,
 * logout, token refresh, user info and a logged-in check, all suspending except the check.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface UserRemote {
    suspend fun <T : Request> login(request: T?): Boolean
    suspend fun <T : Request> logout(request: T?): Boolean
    suspend fun <T : Request> refreshToken(request: T?): Result<String?>
    suspend fun <T : Request> getInfo(request: T?): UserInfo
    fun isLoggedIn(): Boolean
}
