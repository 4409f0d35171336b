/*
 * Declares the Retrofit billing endpoints. POST calls send the signed map as form fields, GET
 * calls send it as query parameters, and every reply is parsed into ApiResponse with the
 * endpoint's payload type.
 */
package app.network

import billing.ConfirmPendingOrderRes
import billing.QueryPendingOrdersRes
import billing.TraderProductsRes
import billing.TransactionStateRes
import billing.UserAssetsRes
import billing.VerifyResponse
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface BillingApi {
    @FormUrlEncoded
    @POST("api/v1/verify")
    suspend fun verifyOrder(@FieldMap params: Map<String, String>): ApiResponse<VerifyResponse>

    @FormUrlEncoded
    @POST("api/v1/transaction_state")
    suspend fun getTransactionState(@FieldMap params: Map<String, String>): ApiResponse<TransactionStateRes>

    @FormUrlEncoded
    @POST("api/v1/comfirm_pending_order")
    suspend fun confirmPendingOrder(@FieldMap params: Map<String, String>): ApiResponse<ConfirmPendingOrderRes>


    @FormUrlEncoded
    @POST("api/v2/verify_sub")
    suspend fun verifySubscription(@FieldMap params: Map<String, String>): ApiResponse<VerifyResponse>

    /**
     * Here the signed map travels in the URL, so the sign and device fields appear as query
     * parameters.
     */
    @GET("api/v1/query_pending_orders")
    suspend fun queryPendingOrders(@QueryMap params: Map<String, String>): ApiResponse<QueryPendingOrdersRes>
    @GET("api/v1/trader_products")
    suspend fun getTraderProducts(@QueryMap params: Map<String, String>): ApiResponse<TraderProductsRes>

    @GET("api/v1/user_assets")
    suspend fun getUserAssets(@QueryMap params: Map<String, String>): ApiResponse<UserAssetsRes>

    /**
     * The leading slash makes Retrofit resolve this path from the host root instead of under the
     * base URL's path, and the reply itself may be null.
     */
    @FormUrlEncoded
    @POST("/api/v1/refresh_notification_token")
    suspend fun refreshNotificationToken(@FieldMap params: Map<String, String>): ApiResponse<Any?>?
}
