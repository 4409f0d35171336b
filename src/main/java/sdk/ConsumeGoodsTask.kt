/*
 * Asks the server to confirm a pending order and reports the outcome to the game through
 * consumeGoodsCallback, with croId in every callback. A non-zero code or missing data gives a
 * false result with the error code, and any exception gives a false result with its message. Only
 * the success path writes the paymentConsumeGoods analytics event.
 */
package sdk

import analytics.AnalyticsManager
import android.os.Bundle
import app.network.ApiCalls
import app.sdk.support.GsonProvider
import app.sdk.support.logPostCurl
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

internal object ConsumeGoodsTask {
    suspend fun consume(croId: String, type: Int) {
        try {
            logPostCurl("layaSdk-Billing", "api/v1/comfirm_pending_order", mapOf("croid" to croId, "type" to type.toString()))
            val response = ApiCalls.confirmPendingOrder(croId, type)
            LogUtil.d("layaSdk-Billing", "consumeGoods raw response: ${GsonProvider.gson.toJson(response)}")
            // Code 0 without data counts as a failure, and the callback then carries errorCode 0.
            if (response.code == 0 && response.data != null) {
                // The server's success decides the result, for example false for an order already
                // confirmed.
                val success = response.data.success
                AnalyticsManager.logEventWithBundle("paymentConsumeGoods", Bundle().apply {
                    putString("croId", croId)
                    putBoolean("success", success)
                })
                BillingSdk.sendCallback("consumeGoodsCallback", success, obj = mapOf("croId" to croId))
            } else {
                LogUtil.e("layaSdk-Billing", "consumeGoods failed: ${response.code}")
                BillingSdk.sendCallback("consumeGoodsCallback", false, errorCode = response.code, obj = mapOf("croId" to croId))
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "consumeGoods error: ${e.message}")
            BillingSdk.sendCallback("consumeGoodsCallback", false, message = e.message, obj = mapOf("croId" to croId))
        }
    }
}
