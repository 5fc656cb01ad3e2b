package kr.co.sysavan.pinkfongid.membership.data

/**
 * Marker for what the page header can show: an image or a navigation header.
 */
interface Banner
