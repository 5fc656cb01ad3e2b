package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/**
 * Answer of the product servers, one subtype per server.
 */
sealed class ProductPageResponse {
    /**
     * product_page has to match ProductPage.Ptv for the pinkfongtv answer to parse.
     */
    data class Ptv(
            @SerializedName("product_page")
            val productPage: ProductPage.Ptv
    ) : ProductPageResponse()

    /**
     * Same key as Ptv, read into the interactive page type.
     */
    data class Interactive(
            @SerializedName("product_page")
            val productPage: ProductPage.Interactive
    ) : ProductPageResponse()
}
