/*
 * Request types sent with an HTTP GET, each carrying optional headers and a query-parameter map.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal sealed class GetRequest: Request {
    abstract val header: Headers?
    abstract val queryMap: Map<String, String>?
}
