/*
 * Describes a top banner image with a kind, an optional link and optional detail images, mapped
 * from JSON by Gson.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NavigationHeader(
        @Expose
        @SerializedName("top_banner_image")
        val imageUrl: ImageUrl?,

        @Expose
        @SerializedName("kind")
        val kind: String = Kind.None.value,

        @Expose
        @SerializedName("link")
        val link: String? = null,

        @Expose
        @SerializedName("detail_images")
        val detailImages: List<ImageUrl>? = null
) : Banner {
    /**
     * Compare kind against value, not the enum name; None's value is not upper case like the
     * others.
     */
    enum class Kind(val value: String) {
        Detail("DETAIL"),
        External("EXTERNAL"),
        None("None")
    }
}
