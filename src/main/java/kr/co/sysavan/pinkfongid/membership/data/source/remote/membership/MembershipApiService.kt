/*
 * Declares the Retrofit endpoints for registering, deleting and listing in-app purchase receipts;
 * each method is a suspend call that returns the parsed response body. BaseMembershipRemote calls
 * them with market and package names as path segments, and with either a header map or an rg token
 * to identify the caller.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface MembershipApiService {
    /**
     * Amazon and Google receipts share one endpoint and differ only in the body type, so the
     * overload picked at compile time decides how the body is serialised.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(
        @HeaderMap headers: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Body iapReceipts: IAPReceipts.Amazon
    ): RegisterResponse

    @Headers("Content-Type: application/json")
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    suspend fun registerIAPReceipts(
        @HeaderMap headers: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Body iapReceipts: IAPReceipts.Google
    ): RegisterResponse


    /**
     * Retrofit leaves out a query parameter whose value is null, so a null rgToken or ownerUid
     * drops that parameter from the URL.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/iapreceipt/v1/delete_iapreceipts/{market_name}")
    suspend fun deleteOwnedItems(
        @Path("market_name") marketName: String,
        @Query("rg_token") rgToken: String?,
        @Query("owner_uid") ownerUid: Long?
    ): DeleteOwnedItemsResponse


    /**
     * show_all keeps its default of false in the calls from BaseMembershipRemote, which never pass
     * it.
     */
    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}")
    suspend fun getOwnedIAPItems(
        @HeaderMap headers: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Query("show_all") isShowAll: Boolean = false
    ): OwnedItemResponse

    @Headers("Content-Type: application/json")
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}/{rg_token}")
    suspend fun getOwnedIAPItemsWithRgToken(
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Path("rg_token") rgToken: String,
        @Query("show_all") isShowAll: Boolean = false
    ): OwnedItemResponse
}
