/*
 * Holds one image's id with its small, medium and large variants, mapped from JSON by Gson, and
 * can stand in as a Banner.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ImageUrl(
        @Expose
        @SerializedName("image_id")
        val imageId: String,
        @Expose
        @SerializedName("small")
        val small: String,
        @Expose
        @SerializedName("medium")
        val medium: String,
        @Expose
        @SerializedName("large")
        val large: String) : Banner
