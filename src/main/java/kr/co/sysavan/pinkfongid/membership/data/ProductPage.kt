/*
 * Two page shapes with the same three keys. They differ only in the element type of products, so
 * the page class chosen for deserialization decides whether products become Product.Ptv or
 * Product.Interactive.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class ProductPage {
    data class Ptv(
        @SerializedName("navigation_header")
        @Expose
        val header: NavigationHeader?,

        @SerializedName("products")
        @Expose
        val products: List<Product.Ptv>?,

        @SerializedName("notices")
        @Expose
        val notices: List<Notice>?
    ) : ProductPage()

    data class Interactive(
        @SerializedName("navigation_header")
        @Expose
        val header: NavigationHeader?,

        @SerializedName("products")
        @Expose
        val products: List<Product.Interactive>?,

        @SerializedName("notices")
        @Expose
        val notices: List<Notice>?
    ) : ProductPage()
}
