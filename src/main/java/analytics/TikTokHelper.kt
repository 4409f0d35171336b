/*
 * Sends purchase and ad-revenue events to the TikTok SDK, but only while tikTokInitialized is
 * true. Each report builds an event, calls trackTTEvent, and logs any exception instead of
 * throwing it. Ad revenue is reshaped per mediation source before it is sent.
 */
package analytics

import com.bravinex.util.LogUtil
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTAdRevenueEvent
import com.tiktok.appevents.base.TTBaseEvent
import org.json.JSONObject

/**
 * TikTok SDK 工具类
 * 
 * 使用方式：
 * TikTokHelper.reportPurchase(revenue, currency, orderId, productId)
 * TikTokHelper.reportTikTokAdRevenue(revenue, adType, adSource, medSource, adUnitId, placement)
 */
object TikTokHelper {
    
    /**
     * Read by both report methods and by AnalyticsManager.init; this object never assigns it.
     */
    var tikTokInitialized = false
    /**
     * Written by AnalyticsManager.init and read there to turn on debug mode and DEBUG logging.
     */
    var tikTokDebug = false
    /**
     * 上报购买事件
     * @param revenue 购买金额
     * @param currency 货币类型（如 "USD", "CNY" 等）
     * @param orderId 订单ID
     * @param productId 产品ID
     */
    fun reportPurchase(
        revenue: Double,
        currency: String,
        orderId: String,
        productId: String
    ) {
        // When the SDK is not ready, the event is dropped, not queued.
        if (!tikTokInitialized) {
            LogUtil.d("layaSdk.TikTok","TikTok SDK not init, skip purchase report")
            return
        }
        
        try {
            val event = TTBaseEvent.newBuilder("Purchase")
                .addProperty("value", revenue)
                .addProperty("currency", currency)
                .addProperty("order_id", orderId)
                .addProperty("content_id", productId)
                .build()
            
            TikTokBusinessSdk.trackTTEvent(event)
            LogUtil.d("layaSdk.TikTok","TikTok purchase reported: revenue=$revenue, currency=$currency, productId=$productId")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.TikTok","TikTok purchase report error: ${e.message}")
        }
    }
    
    /**
     * 上报广告收益事件（使用 TTAdRevenueEvent）
     * 
     * @param revenue 广告收益（USD）
     * @param adType 广告类型
     * @param adSource 广告网络
     * @param medSource 中介来源（如 "ADMOB"、"MAX"）
     * @param adUnitId 广告单元ID
     * @param placement 广告放置位置
     */
    fun reportTikTokAdRevenue(
        revenue: Double,
        adType: String,
        adSource: String,
        medSource: String,
        adUnitId: String,
        placement: String,
    ) {
        if (!tikTokInitialized) {
            LogUtil.d("layaSdk.TikTok","TikTok SDK not init, skip ad revenue report")
            return
        }
        
        try {
            val adRevenueJson = JSONObject()
            
            // medSource must match "MAX" exactly, with case kept. This branch sends revenue
            // without any currency key.
            if (medSource == "MAX") {
                adRevenueJson.put("device_ad_mediation_platform", "applovin_max_sdk")
                adRevenueJson.put("revenue", revenue)
                adRevenueJson.put("network_name", adSource)
                // For example, "REWARDED_VIDEO" becomes "rewardedvideo".
                adRevenueJson.put("ad_format", adType.lowercase().replace("_", ""))
                adRevenueJson.put("ad_unit_id", adUnitId)
                adRevenueJson.put("placement", placement)
            } else {
                if ("ADMOB" == medSource) {
                    adRevenueJson.put("device_ad_mediation_platform", "admob_sdk")
                    // Revenue is sent in micros, with toLong truncating the fraction: 0.25 gives
                    // 250000.
                    adRevenueJson.put("value", (revenue * 1000000).toLong())
                    adRevenueJson.put("currency_code", "USD")
                    adRevenueJson.put("ad_format", adType.lowercase().replace("_", ""))
                    adRevenueJson.put("ad_unit_id", adUnitId)
                    adRevenueJson.put("ad_source_name", adSource)
                } else {
                    // Other sources are lowercased, so "Other" becomes "other". Their ad_format is
                    // lowercased but keeps underscores, so "REWARDED_VIDEO" becomes
                    // "rewarded_video".
                    adRevenueJson.put("device_ad_mediation_platform", medSource.lowercase())
                    adRevenueJson.put("revenue", revenue)
                    adRevenueJson.put("currency", "USD")
                    adRevenueJson.put("ad_format", adType.lowercase())
                }
            }
            
            // The same JSON-to-event path serves all three branches; only the keys differ.
            val event = TTAdRevenueEvent.newBuilder(adRevenueJson).build()
            TikTokBusinessSdk.trackTTEvent(event)
            LogUtil.d("layaSdk.TikTok","TikTok ad revenue reported: revenue=$revenue, adType=$adType, medSource=$medSource")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.TikTok","TikTok ad revenue report error: ${e.message}")
        }
    }
}
