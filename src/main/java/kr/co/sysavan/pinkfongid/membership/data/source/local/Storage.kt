/*
 * Typed key-value contract the caches persist through; each getter takes the value to return when
 * the tag is absent.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

internal interface Storage {
    fun setBoolean(tag: String, value: Boolean)

    fun getBoolean(tag: String, defValue: Boolean): Boolean

    fun setString(tag: String, value: String?)

    fun getString(tag: String, defValue: String?): String?

    fun setLong(tag: String, value: Long)

    fun getLong(tag: String, defValue: Long): Long
}
