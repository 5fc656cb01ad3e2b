/*
 * Persists membership state through Storage under versioned keys, with owned items as Gson JSON
 * and other fields as plain values. Reading ownedItems first checks offlineExpiresDate: a missing
 * or past expiry erases the stored items and yields null, so the expiry must be written for items
 * to be readable. Unparsable JSON is also erased, and items removed by filterActive are written
 * back pruned.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class MembershipCacheImpl(
    private val storage: Storage
) : MembershipCache {

    override var ownedItems: List<OwnedItem>?
        get() {
            if (isExpiredOwnedItem()) {
                storage.setString(OWNED_ITEM, null)
                return null
            }

            val itemString = storage.getString(OWNED_ITEM, null)
            if (itemString != null) {
                // Gson needs the runtime generic type List<OwnedItem>; a plain class literal would
                // lose the element type.
                val ownedType = TypeToken.getParameterized(
                    List::class.java,
                    OwnedItem::class.java
                ).type
                val items = try {
                    gson.fromJson<List<OwnedItem>>(itemString, ownedType)
                        .also { Common.log("[Local owned item] $it") }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Erases the unreadable string so later reads do not fail on it again.
                    storage.setString(OWNED_ITEM, null)
                    return null
                }

                val ownedItems = items.filterActive()
                // Rewrites storage only when filtering dropped something, e.g. 3 stored and 2
                // active saves just those 2.
                if (items?.size != ownedItems.size) {
                    storage.setString(OWNED_ITEM, gson.toJson(ownedItems))
                }

                return ownedItems
            }

            Common.log("[Local owned item] is null")
            return null
        }
        set(value) {
            storage.setString(OWNED_ITEM, gson.toJson(value))
        }


    override var rgToken: String?
        get() = storage.getString(RG_TOKEN, null)
        set(value) {
            storage.setString(RG_TOKEN, value)
        }


    override var tokenHash: String?
        get() = storage.getString(TOKEN_HASH, null)
        set(value) {
            storage.setString(TOKEN_HASH, value)
        }

    /**
     * False when no hash is stored; otherwise true only on an exact string match.
     */
    override fun isRegister(tokenHash: String): Boolean {
        val current = storage.getString(TOKEN_HASH, null)
        return if (current != null) {
            tokenHash == current
        } else {
            false
        }
    }

    /**
     * -1 means not set, which isExpiredOwnedItem treats as expired.
     */
    override var offlineExpiresDate: Long
        get() = storage.getLong(OFFLINE_EXPIRES_DATE, -1)
        set(value) {
            storage.setLong(OFFLINE_EXPIRES_DATE, value)
        }

    /**
     * Goes through the setters, so offlineExpiresDate becomes -1 and later ownedItems reads return
     * null.
     */
    override fun clear() {
        ownedItems = null
        offlineExpiresDate = -1
        rgToken = null
        tokenHash = null
    }

    private val gson: Gson = Gson()

    /**
     * Example: stored 1000 and a clock of 1,000,500 ms give 1000 s, and 1000 < 1000 is false, so
     * not expired; at 1,001,000 ms it is 1001 and the items expire.
     */
    private fun isExpiredOwnedItem(): Boolean {
        val offlineExpiresDate = storage.getLong(OFFLINE_EXPIRES_DATE, -1)
        if (offlineExpiresDate == -1L) {
            Common.log("[Is expired owned] null")
            return true
        }
        // The expiry date is stored in epoch seconds
        val isExpired = (offlineExpiresDate < (System.currentTimeMillis() / 1000))
        Common.log("[Is expired owned] owned item is expired? $isExpired")
        return isExpired
    }

    companion object {
        const val OWNED_ITEM = "owned_item_v2"
        const val RG_TOKEN = "rg_token_v2"
        const val TOKEN_HASH = "token_hash_v2"
        const val OFFLINE_EXPIRES_DATE = "offline_expires_date_v2"
    }
}
