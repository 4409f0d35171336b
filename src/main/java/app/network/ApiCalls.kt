/*
 * Wraps each billing endpoint in a suspend function that signs its parameters with
 * buildSignedParams and sends the request on the IO dispatcher. Callers pass only
 * endpoint-specific fields. The signer adds device fields, timestamp, request id and sign, and the
 * signed map goes straight to the matching BillingApi method. All calls share one service instance
 * held in api.
 */
package app.network

import app.network.DeviceParams.buildSignedParams
import app.sdk.support.SdkBaseUrl
import billing.ConfirmPendingOrderRes
import billing.QueryPendingOrdersRes
import billing.TraderProductsRes
import billing.TransactionStateRes
import billing.UserAssetsRes
import billing.VerifyResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiCalls {
    /**
     * Built once on first use, so later changes to the Retrofit instance behind SdkBaseUrl are not
     * seen by api.
     */
    val api by lazy { apiService }

    /**
     * Each read builds a new service from the current Retrofit instance.
     */
    val apiService: BillingApi
        get() = SdkBaseUrl.retrofit.value.create(BillingApi::class.java)

    suspend fun verifyOrder(params: Map<String, String>): ApiResponse<VerifyResponse> =
        withContext(Dispatchers.IO) {
            api.verifyOrder(buildSignedParams(params = params))
        }

    suspend fun verifySubscription(params: Map<String, String>): ApiResponse<VerifyResponse> =
        withContext(Dispatchers.IO) {
            api.verifySubscription(buildSignedParams(params = params))
        }

    suspend fun getTransactionState(croid: String): ApiResponse<TransactionStateRes> =
        withContext(Dispatchers.IO) {
            api.getTransactionState(buildSignedParams(params = mapOf("croid" to croid)))
        }

    suspend fun confirmPendingOrder(croid: String, type: Int): ApiResponse<ConfirmPendingOrderRes> =
        withContext(Dispatchers.IO) {
            api.confirmPendingOrder(
                buildSignedParams(params = mapOf("croid" to croid, "type" to type.toString()))
            )
        }

    suspend fun getTraderProducts(): ApiResponse<TraderProductsRes> =
        withContext(Dispatchers.IO) { api.getTraderProducts(buildSignedParams()) }

    suspend fun queryPendingOrders(type: Int): ApiResponse<QueryPendingOrdersRes> =
        withContext(Dispatchers.IO) {
            api.queryPendingOrders(buildSignedParams(params = mapOf("type" to type.toString())))
        }

    suspend fun getUserAssets(): ApiResponse<UserAssetsRes> =
        withContext(Dispatchers.IO) { api.getUserAssets(buildSignedParams()) }

}
