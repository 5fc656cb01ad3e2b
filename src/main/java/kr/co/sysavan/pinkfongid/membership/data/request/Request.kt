package kr.co.sysavan.pinkfongid.membership.data.request

/**
 * Marker of everything the remotes and repositories take as a request.
 */
interface Request
