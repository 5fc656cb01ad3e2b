/*
 * Implements the Storage contract on one private SharedPreferences file; every instance opens the
 * same file name, so all callers share one key space and must keep their keys apart.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

internal class PreferenceStorage(
    private val context: Context
) : Storage {

    /**
     * The application context keeps this object from holding an Activity alive, and MODE_PRIVATE
     * limits the file to this app.
     */
    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

    override fun setBoolean(tag: String, value: Boolean) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the value before it is persisted.
        pref.edit().putBoolean(tag, value).apply()
    }

    override fun getBoolean(tag: String, defValue: Boolean): Boolean {
        return pref.getBoolean(tag, defValue)
    }

    override fun setString(tag: String, value: String?) {
        pref.edit().putString(tag, value).apply()
    }

    override fun getString(tag: String, defValue: String?): String? {
        return pref.getString(tag, defValue)
    }

    override fun setLong(tag: String, value: Long) {
        pref.edit().putLong(tag, value).apply()
    }

    override fun getLong(tag: String, defValue: Long): Long {
        return pref.getLong(tag, defValue)
    }

    companion object {
        private const val STORAGE_NAME = "awesome_membership_storage"
    }
}
