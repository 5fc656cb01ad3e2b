/*
 * STAND-IN: the sign-in SDK's callback of sign-out and token refresh.
 */
package kr.co.sysavan.pinkfongid

fun interface AuthCallback {
    fun onResult(result: AuthResult)
}
