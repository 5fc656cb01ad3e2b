package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

/**
 * A notice shown under the products; makeDefault gives the notices used when a page has none.
 */
data class Notice(
        @Expose
        @SerializedName("title")
        val title: String?,

        @Expose
        @SerializedName("description")
        val description: String?
) {
    companion object {
        /**
         * Always a single notice, built from the library's string resources each time it is
         * called.
         */
        fun makeDefault(context: Context): List<Notice> = listOf(
                Notice(getString(context, R.string.membership_default_notice_title),
                        getString(context, R.string.membership_default_notice_description))
        )
    }
}
