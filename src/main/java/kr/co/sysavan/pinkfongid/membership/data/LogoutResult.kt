package kr.co.sysavan.pinkfongid.membership.data

/**
 * Answer of Membership.signOut, sent as its ordinal.
 */
enum class LogoutResult {
    /**
     * Ordinal 0, Fail is 1; reordering the entries changes what callers receive.
     */
    Ok,
    Fail
}
