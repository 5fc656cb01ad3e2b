package kr.co.sysavan.pinkfongid.membership.util

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.PinkfongID

/**
 * Answer of the sign-in SDK's sign-out and token refresh.
 */
internal data class PidResponse(val success: Boolean, val accessToken: String? = null)

internal fun PinkfongID.isLoggedIn(): Boolean = isAuthorized()

/**
 * Suspends until signOut calls back; the answer carries only success, never a token.
 */
internal suspend fun PinkfongID.logout(): PidResponse = suspendCancellableCoroutine { continuation ->
    signOut { continuation.resume(PidResponse(it.isSuccess)) }
}

/**
 * Refreshes the access token of the signed-in user and answers it.
 */
internal suspend fun PinkfongID.performActionWithFreshTokens(): PidResponse =
    suspendCancellableCoroutine { continuation ->
        refresh { continuation.resume(PidResponse(it.isSuccess, it.accessToken)) }
    }
