package kr.co.sysavan.pinkfongid.membership.data

/**
 * The signed-in user; an ownerId of 0 means unknown.
 */
data class PidUserInfo(val ownerId: Long, val email: String?) : UserInfo()
