package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/**
 * Request arguments are nullable; implementations decide which request type, if any, each call
 * needs.
 */
interface UserRepository {

    //
    // Auth
    //

    /**
     * 로그인
     *
     * @see [LoginRequest]
     */
    suspend fun <T : Request> login(request: T?): Boolean

    /**
     * 로그아웃
     */
    suspend fun <T : Request> logout(request: T?): Boolean

    /**
     * 토큰 갱신
     */
    suspend fun <T : Request> refreshToken(request: T?): Result<String?>

    //
    // User
    //

    /**
     * 사용자 정보 Get
     *
     * @return null 일 수 있다.
     */
    suspend fun <T : Request> getInfo(request: T?): UserInfo?

    //
    // Status
    //

    /**
     * 로그인 유무 Check
     */
    val isLoggedIn: Boolean
}
