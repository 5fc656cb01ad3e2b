package kr.co.sysavan.pinkfongid.membership.data

/**
 * Headers of a membership call; headerMap carries the access token only when there is one.
 */
data class Headers(val accessToken: String? = null) {
    /**
     * Built on every read; a null token sends no Authorization header at all.
     */
    val headerMap: Map<String, String>
        get() = if (accessToken != null) mapOf("Authorization" to "Bearer $accessToken") else emptyMap()
}
