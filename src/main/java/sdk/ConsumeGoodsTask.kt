package sdk

import analytics.AnalyticsManager
import android.os.Bundle
import app.network.ApiCalls
import app.sdk.support.GsonProvider
import app.sdk.support.logPostCurl
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

internal object ConsumeGoodsTask {
    suspend fun consume(oid: String, amount: Int) {
        try {
            logPostCurl("layaSdk-Billing", "api/v1/comfirm_pending_order", mapOf("croid" to oid, "type" to amount.toString()))
            val response = ApiCalls.confirmPendingOrder(oid, amount)
            LogUtil.d("layaSdk-Billing", "consumeGoods raw response: ${GsonProvider.gson.toJson(response)}")
            if (response.code == 0 && response.data != null) {
                // The server's success decides the result, for example false for an order already
                // confirmed.
                val success = response.data.success
                AnalyticsManager.logEventWithBundle("paymentConsumeGoods", Bundle().apply {
                    putString("croId", oid)
                    putBoolean("success", success)
                })
                BillingSdk.sendCallback("consumeGoodsCallback", success, obj = mapOf("croId" to oid))
            } else {
                LogUtil.e("layaSdk-Billing", "consumeGoods failed: ${response.code}")
                BillingSdk.sendCallback("consumeGoodsCallback", false, errorCode = response.code, obj = mapOf("croId" to oid))
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "consumeGoods error: ${e.message}")
            BillingSdk.sendCallback("consumeGoodsCallback", false, message = e.message, obj = mapOf("croId" to oid))
        }
    }
}
