/*
 * Asks the server for pending orders of one type, decrypts each order's two extra payloads and
 * flattens chosen fields into one map per order. The list goes to queryPendingOrdersCallback with
 * success true, and the comma-joined croId values go to analytics. A non-zero code, missing data
 * or any thrown exception reports failure to the same callback instead.
 */
package app.billing

import analytics.AnalyticsManager
import android.os.Bundle
import crypto.CryptoHelper
import app.network.ApiCalls
import app.sdk.support.GsonProvider
import app.sdk.support.logGetCurl
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

internal object PendingOrderFetch {
    suspend fun fetch(orderType: Int) {
        try {
            val body = mapOf("type" to orderType.toString())
            logGetCurl("api/v1/query_pending_orders", body)
            val response = ApiCalls.queryPendingOrders(orderType)
            LogUtil.d("layaSdk-Billing", "queryPendingOrders raw response: ${GsonProvider.gson.toJson(response)}")
            // Success needs both code 0 and non-null data, so code 0 with null data is reported as
            // a failure with errorCode 0.
            if (response.code == 0 && response.data != null) {
                val orders = response.data.orders
                LogUtil.d("layaSdk-Billing", "queryPendingOrders success, count: ${orders.size}")
                val allOrderExtra = orders.map { order ->
                    val extra = order.extraData?.takeIf { it.isNotBlank() }?.let {
                        try {
                            // The decryption takes BillingSdk.lastProductId as its second
                            // argument, so its result depends on what that holds when the fetch
                            // runs.
                            BillingSdk.parseJson(CryptoHelper.decrypt(it, BillingSdk.lastProductId))
                        } catch (e: Exception) {
                            LogUtil.e("layaSdk-Billing", "extra_data decrypt error: ${e.message}")
                            null
                        }
                    }
                    val extra2 = order.extraData2?.takeIf { it.isNotBlank() }?.let {
                        try {
                            BillingSdk.parseJson(CryptoHelper.decrypt(it, BillingSdk.lastProductId))
                        } catch (e: Exception) {
                            LogUtil.e("layaSdk-Billing", "extra_data2 decrypt error: ${e.message}")
                            null
                        }
                    }
                    // The safe casts leave a field null unless its payload parsed to a Map; aipid
                    // comes from extra, while platPid, orderId and created_at (read from time2)
                    // come from extra2.
                    mapOf(
                        "aipid" to (extra as? Map<*, *>)?.get("aipid"),
                        "platPid" to (extra2 as? Map<*, *>)?.get("platPid"),
                        "test" to order.test,
                        "orderId" to (extra2 as? Map<*, *>)?.get("orderId"),
                        "croId" to order.croid,
                        "type" to order.type,
                        "created_at" to (extra2 as? Map<*, *>)?.get("time2"),
                        "amount" to order.amount
                    )
                }
                AnalyticsManager.logEventWithBundle("paymentPendingOrders", Bundle().apply {
                    // Null croIds are dropped, so orders with croIds a, null and b log "a,b".
                    putString("croId", allOrderExtra.mapNotNull { it["croId"]?.toString() }.joinToString(","))
                })
                BillingSdk.sendCallback("queryPendingOrdersCallback", true, obj = allOrderExtra)
            } else {
                LogUtil.e("layaSdk-Billing", "queryPendingOrders failed: ${response.code}")
                BillingSdk.sendCallback("queryPendingOrdersCallback", false, errorCode = response.code)
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "queryPendingOrders error: ${e.message}")
            BillingSdk.sendCallback("queryPendingOrdersCallback", false, message = e.message)
        }
    }
}
