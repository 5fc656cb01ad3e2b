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
    /**
     * Both methods share one path and differ only in response type; the base URL decides which
     * server answers.
     */
    @GET("/api/appservice/v1/products/{market_name}/{package_name}")
    suspend fun getPtvProducts(
        @Path("market_name") market: String,
        @Path("package_name") applicationId: String,
        @Query("access_token") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") preLiveStatus: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Ptv

    /**
     * Same request as getPtvProducts, parsed into the interactive page.
     */
    @GET("/api/appservice/v1/products/{market_name}/{package_name}")
    suspend fun getInteractiveProducts(
        @Path("market_name") market: String,
        @Path("package_name") applicationId: String,
        @Query("access_token") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") preLiveStatus: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Interactive
}

/**
 * The remotes pass the query values before the path values, which Retrofit does not accept on one
 * method, so these forward to the Retrofit methods, which take the path values first.
 */
internal suspend fun ProductApiService.getProductsForPtv(
    accessToken: String?,
    rgToken: String?,
    preLiveStatus: String,
    applicationId: String,
    market: String,
    lang: String
): ProductPageResponse.Ptv = getPtvProducts(market, applicationId, accessToken, rgToken, preLiveStatus, lang)

/**
 * For example, (token, null, status, app, market, lang) becomes getInteractiveProducts(market,
 * app, token, null, status, lang).
 */
internal suspend fun ProductApiService.getProductsForInteractive(
    accessToken: String?,
    rgToken: String?,
    preLiveStatus: String,
    applicationId: String,
    market: String,
    lang: String
): ProductPageResponse.Interactive = getInteractiveProducts(market, applicationId, accessToken, rgToken, preLiveStatus, lang)
