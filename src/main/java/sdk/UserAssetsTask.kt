/*
 * Downloads the user's assets and, on success, replaces BillingSdk.purchaseStore before reporting
 * them through getUserAssetsCallback. A server failure reports its code and an exception reports
 * its message; both leave the previous store in place.
 */
package sdk

import app.network.ApiCalls
import app.sdk.support.GsonProvider
import app.sdk.support.logGetPath
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil

internal object UserAssetsTask {
    suspend fun fetch() {
        try {
            logGetPath("api/v1/user_assets")
            val response = ApiCalls.getUserAssets()
            LogUtil.d("layaSdk-Billing", "getUserAssets raw response: ${GsonProvider.gson.toJson(response)}")
            // A code 0 reply without data counts as a failure and is reported with errorCode 0.
            if (response.code == 0 && response.data != null) {
                // getAmount, isSubscribing, isAssetValid and hasNonConsumable answer from this store.
                BillingSdk.purchaseStore = response.data
                // The store is assigned before the callback, so queries made from the game's
                // handler already see the new assets.
                BillingSdk.sendCallback("getUserAssetsCallback", true, obj = response.data)
            } else {
                LogUtil.e("layaSdk-Billing", "getUserAssets failed: ${response.code}")
                BillingSdk.sendCallback("getUserAssetsCallback", false, errorCode = response.code)
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "getUserAssets error: ${e.message}")
            BillingSdk.sendCallback("getUserAssetsCallback", false, message = e.message)
        }
    }
}
