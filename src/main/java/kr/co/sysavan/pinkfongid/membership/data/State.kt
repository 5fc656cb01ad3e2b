/*
 * Defines result states, each with a fixed numeric code, and maps HTTP status codes onto four of
 * them; isHttpError is true for exactly those four states.
 */
package kr.co.sysavan.pinkfongid.membership.data

enum class State(val code: Int) {
    Ok(10000),
    HttpBadRequest(40001),
    HttpRequestUnauthorized(40002),
    HttpRequestTimeout(40005),
    ServerError(40006),
    NotConnectedToInternet(40007),
    PidAccessTokenFreshFail(50002),
    PurchaseUnavailable(60001),
    PurchaseUserCanceled(60002),
    InvalidItem(60003),
    ItemAlreadyPurchased(60004),
    GoogleBillingUnavailable(61001),
    GoogleItemNotOwned(61002),
    AmazonBillingFailed(62001),
    AmazonBillingNotSupported(62002),
    AmazonBillingLoggedOut(62003),
    UnknownError(99999),

    RetryOver(2002);


    fun isHttpError() = this == HttpBadRequest
            || this == HttpRequestUnauthorized
            || this == HttpRequestTimeout
            || this == ServerError


    companion object {
        /**
         * 400, 401 and 408 are matched before the 400..599 range, so 404 or 503 become
         * ServerError, and any code outside 400..599, such as 200, throws
         * IllegalArgumentException.
         */
        fun httpCodeAsState(code: Int): State {
            return when (code) {
                400 -> HttpBadRequest
                401 -> HttpRequestUnauthorized
                408 -> HttpRequestTimeout
                in 400..599 -> ServerError
                else -> throw IllegalArgumentException()
            }
        }
    }
}
