package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service of the product servers (pinkfongtv and interactive); the path is the same on
 * both, the base URL picks the server. Null query values are left out.
 */
internal interface ProductApiService {
    @GET("/api/appservice/v1/products/{market_name}/{package_name}")
    suspend fun getProductsForPtv(
        @Query("access_token") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") preLiveStatus: String,
        @Path("package_name") applicationId: String,
        @Path("market_name") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Ptv

    @GET("/api/appservice/v1/products/{market_name}/{package_name}")
    suspend fun getProductsForInteractive(
        @Query("access_token") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") preLiveStatus: String,
        @Path("package_name") applicationId: String,
        @Path("market_name") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Interactive
}
