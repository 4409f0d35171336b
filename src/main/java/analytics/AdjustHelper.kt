package analytics

import app.sdk.support.GsonProvider
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent
import com.bravinex.util.LogUtil
import common.LocalStorage

/**
 * Adjust 歸因分析工具類
 */
object AdjustHelper {
    
    var adjustInitialized = false
    
    /**
     * 获取 Adjust ADID
     */
    fun fetchAdid() {
        // Only a missing ADID triggers a lookup; once "adjust_adid" is cached, later calls return
        // without contacting Adjust.
        val adid = LocalStorage.getString("adjust_adid", "")
        if (!AnalyticsManager.adjustEnabled) {
            LogUtil.d("layaSdk.Adjust","getAdid:adjust not init")
            return
        }
        if (adid.isEmpty()) {
            // The ADID arrives in a callback, possibly later. A null result is not cached, so the
            // next call asks again.
            Adjust.getAdid { adid2 ->
                saveAdid(adid2)
            }
        }
    }
    
    /**
     * 上报广告收入到 Adjust
     */
    fun reportAdRevenue(adjustAdRevenue: AdjustAdRevenue) {
        if (AnalyticsManager.adjustEnabled) {
            Adjust.trackAdRevenue(adjustAdRevenue)
        }
    }
    
    /**
     * 上报事件到 Adjust
     */
    fun reportEvent(adjustEvent: AdjustEvent) {
        if (AnalyticsManager.adjustEnabled) {
            Adjust.trackEvent(adjustEvent)
        }
    }
    
    /**
     * 保存 Adid
     */
    fun saveAdid(value: String?) {
        if (value != null) {
            LocalStorage.putString("adjust_adid", value)
            LogUtil.d("layaSdk.Adjust","getAdid:$value")
        }
    }
    
    /**
     * 调用者直接上报 Adjust event code和對於的值
     */
    fun logAdjustRevenueEvent(eventToken: String, revenue: Double, currency: String, orderId: String, productId: String) {
        if (AnalyticsManager.adjustEnabled) {
            LogUtil.d("layaSdk","logAdjustRevenueEvent $eventToken $revenue $currency $orderId $productId")
            val adjustEvent = AdjustEvent(eventToken)
            adjustEvent.setRevenue(revenue, currency)
            adjustEvent.setOrderId(orderId)
            adjustEvent.setProductId(productId)
            Adjust.trackEvent(adjustEvent)
        }
    }
    
    /**
     * 调用者直接上报 Adjust event code和對於的值 (eventParam为json字符串)
     */
    fun logAdjustEvent(eventToken: String, eventParam: String) {
        // This method does not check adjustEnabled; logEventWithToken checks adjustEnabled
        // before calling it.
        LogUtil.d("layaSdk","logAdjustEvent $eventToken $eventParam")
        val gson = GsonProvider.gson
        // An empty or malformed eventParam is logged and the event is tracked without partner
        // parameters, as AppsFlyer's does. Each value is sent in its toString() form.
        val eventData = try {
            gson.fromJson(eventParam, GsonProvider.mapType) as Map<String, Any>?
        } catch (e: Exception) {
            LogUtil.e("layaSdk", "eventParam parse error: ${e.message}")
            null
        }
        
        val adjustEvent = AdjustEvent(eventToken)
        for ((key, value) in eventData.orEmpty()) {
            adjustEvent.addPartnerParameter(key, value.toString())
        }
        Adjust.trackEvent(adjustEvent)
    }
}
