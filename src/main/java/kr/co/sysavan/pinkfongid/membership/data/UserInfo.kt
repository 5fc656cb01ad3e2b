/*
 * Declares a sealed base type, so its subclasses form a closed set.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class UserInfo
