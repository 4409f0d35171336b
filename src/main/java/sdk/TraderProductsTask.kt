/*
 * Fetches the product configuration and, on success, stores it, prefetches product details, runs
 * the queued-purchase pass and sends getTraderProductsCallback with the data. Every outcome also
 * logs a payment_get_products event: state 0 on success, the code on a server failure and the
 * message on an exception. Failures leave the stored config unchanged.
 */
package sdk

import analytics.AnalyticsManager
import android.os.Bundle
import app.network.ApiCalls
import app.sdk.support.GsonProvider
import app.sdk.support.logGetPath
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

internal object TraderProductsTask {
    suspend fun fetch() {
        try {
            logGetPath("api/v1/trader_products")
            val response = ApiCalls.getTraderProducts()
            LogUtil.d("layaSdk-Billing", "getTraderProducts raw response: ${GsonProvider.gson.toJson(response)}")
            // Both code 0 and non-null data are required; code 0 with no data is reported as a
            // failure with errorCode 0.
            if (response.code == 0 && response.data != null) {
                // The config enables purchases; purchases queued while it was missing are verified now.
                BillingSdk.productsConfig = response.data
                BillingSdk.prefetchProductDetails(response.data)
                // While billingLifecycle is null, the queued-purchase pass is skipped.
                BillingSdk.billingLifecycle?.processPendingPurchases()
                AnalyticsManager.logEventLs("payment_get_products_success", Bundle().apply { putString("state", "0") })
                BillingSdk.sendCallback("getTraderProductsCallback", true, obj = response.data)
            } else {
                LogUtil.e("layaSdk-Billing", "getTraderProducts failed: ${response.code}")
                AnalyticsManager.logEventLs("payment_get_products_fail", Bundle().apply { putInt("code", response.code) })
                BillingSdk.sendCallback("getTraderProductsCallback", false, errorCode = response.code)
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "getTraderProducts error: ${e.message}")
            // e.message may be null, and then msg is stored as null.
            AnalyticsManager.logEventLs("payment_get_products_fail", Bundle().apply { putString("msg", e.message) })
            BillingSdk.sendCallback("getTraderProductsCallback", false, message = e.message)
        }
    }
}
