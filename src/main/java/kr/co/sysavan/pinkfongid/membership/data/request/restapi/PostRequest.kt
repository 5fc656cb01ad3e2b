/*
 * Request types sent with an HTTP POST, carrying a possibly null typed body and optional headers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal sealed class PostRequest<T : Any?>: Request {
    abstract val body: T?
    abstract val header: Headers?
}
