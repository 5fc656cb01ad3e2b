package kr.co.sysavan.pinkfongid.membership.data

/**
 * The tokens a product page request is sent with; both may be null.
 */
data class Token(val accessToken: String?, val rgToken: String?)
