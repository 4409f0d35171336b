package analytics

import android.os.Bundle
import app.sdk.support.ContextHolder
import app.sdk.support.LauncherPrefs
import app.sdk.support.getVersionCode
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.bravinex.util.LogUtil
import common.LocalStorage
import org.json.JSONObject

/**
 * AppsFlyer 归因分析工具类
 */
object AppsFlyerHelper {
    /**
     * Set in AnalyticsManager.init before AppsFlyerLib.init. Until it is true, setDistinctId and
     * setAdditionalData2 only cache their values.
     */
    var appsFlyerInitialized = false
    
    // 🔥 缓存的 CustomerUserId（在初始化之前设置）
    var customerUserId: String? = null
    
    // 🔥 缓存的 Additional Data（在初始化之前设置）
    var additionalData: HashMap<String, Any>? = null
    
    /**
     * 获取 Appsflyer id
     * 从 AppsFlyerLib UserId 里取（getAppsFlyerUID），然后通过 LocalStorage.putString 保存为 mmpid。
     */
    fun getMmpid(): String {
        // The cached "mmpid" wins. When AppsFlyer is disabled, the cached value is returned even
        // if it is empty.
        val current = LocalStorage.getString("mmpid", "")
        
        if (!AnalyticsManager.appsFlyerEnabled) {
            LogUtil.d("layaSdk.AppsFlyer","getMmpid: appsflyer not init")
            return current
        }
        
        return if (current.isEmpty()) {
            // With no context or an empty UID nothing is cached and the empty string is returned,
            // so a later call retries.
            ContextHolder.context?.let { context ->
                val appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                if (!appsFlyerUid.isNullOrEmpty()) {
                    LocalStorage.putString("mmpid", appsFlyerUid)
                    LogUtil.d("layaSdk.AppsFlyer","getMmpid: $appsFlyerUid")
                    appsFlyerUid
                } else {
                    current
                }
            } ?: current
        } else {
            current
        }
    }
    
    /**
     * 调用者直接上报广告收入数据
     */
    fun logAdRevenue(revenue: Double, adType: String, adSource: String, medSource: String) {
        if (AnalyticsManager.appsFlyerEnabled) {
            // Any source other than exactly "ADMOB" is reported as AppLovin MAX. Revenue is always
            // labelled USD.
            val network = if (medSource == "ADMOB") {
                MediationNetwork.GOOGLE_ADMOB
            } else {
                MediationNetwork.APPLOVIN_MAX
            }
            
            val adRevenueData = AFAdRevenueData(adSource, network, "USD", revenue)
            
            val additionalParameters = HashMap<String, Any>()
            additionalParameters["ad_type"] = adType
            
            AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, additionalParameters)
        }
    }
    
    
    /**
     * 应用内购买订单上报
     */
    fun logPurchase(currency: String, orderId: String, productId: String) {
        // 暂不上报
    }
    
    /**
     * 调用者上报归因分析结果比较
     */
    fun logAttributionCompare(afSource: String, umSource: String) {
        try {
            val bundle = Bundle().apply {
                putString("af_promo_source", afSource)
                putString("um_promo_source", umSource)
            }
            AnalyticsManager.logEventWithBundle("attributionCompare", bundle)
            LogUtil.d("layaSdk.AppsFlyer","logAttributionCompare: af_promo_source=$afSource, um_promo_source=$umSource")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.AppsFlyer","logAttributionCompare error: ${e.message}")
        }
    }
    
    /**
     * 设置持久化用户id
     * 在 AppsFlyerLib.init 前调用时先放在内存中，直到 init 时传给 AppsFlyerLib。
     * 
     * 🔥 设计：缓存 CustomerUserId，在 initSDK 时统一传入
     */
    fun setDistinctId(id: String) {
        // 缓存 CustomerUserId
        customerUserId = id
        
        // 更新 library preferences
        LauncherPrefs.putString("distinctId", id)
        // The id is cached in memory and in both stores before the init check, so a later init
        // can still pass it on.
        LocalStorage.putString("distinctId",id)
    
        // 如果已经初始化，立即更新SDK中的CustomerUserId
        if (appsFlyerInitialized && !customerUserId.isNullOrBlank()) {
            // The context is not used inside; it only gates the call on one being available.
            ContextHolder.context?.let {
                AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
                LogUtil.d("layaSdk.AppsFlyer","setCustomerUserId: $customerUserId")
            }
        }
    }
    
    /**
     * 设置补充数据
     * 在 AppsFlyerLib.init 前调用时先放在内存中，直到 init 时传给 AppsFlyerLib。
     * 
     * 🔥 设计：缓存 Additional Data，在 initSDK 时统一传入
     */
    fun setAdditionalData2(data: HashMap<String, Any>) {
        // 缓存数据（在 library 初始化之前）
        additionalData = data
        
        // 如果已经初始化，立即生效
        if (appsFlyerInitialized) {
            try {
                // Errors are logged and swallowed. The cached copy stays in additionalData either
                // way.
                AppsFlyerLib.getInstance().setAdditionalData(data)
                LogUtil.d("layaSdk.AppsFlyer","setAdditionalData: $data")
            } catch (e: Exception) {
                LogUtil.e("layaSdk.AppsFlyer","setAdditionalData error: ${e.message}")
            }
        }
    }
    
    /**
     * 更新 Custom Data（did_type, did, avc）
     * 在 SDK init 时调用
     */
    fun updateCustomData() {
        try {
            val didType = LocalStorage.getString("did_type", "")
            val did = LocalStorage.getString("did", "")
            val avc = getVersionCode().toString()
            
            // Sent on top of the cached additional data, which setAdditionalData would replace.
            val customData = HashMap<String, Any>(additionalData.orEmpty())
            // Blank did_type or did values are left out, but avc is always present.
            if (didType.isNotBlank()) customData["did_type"] = didType
            if (did.isNotBlank()) customData["did"] = did
            customData["avc"] = avc
            
            AppsFlyerLib.getInstance().setAdditionalData(customData)
            LogUtil.d("layaSdk.AppsFlyer","updateCustomData: $customData")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.AppsFlyer","updateCustomData error: ${e.message}")
        }
    }
    
    /**
     * 上报 AppsFlyer 事件（eventParam 为 json 字符串，非 Int/Double/Boolean 的值转为字符串）
     */
    fun logAppsflyerEvent(name: String, eventParam: String) {
        LogUtil.d("layaSdk", "logAppsfluerEvent $name $eventParam")
        val eventValues = HashMap<String, Any>()
        try {
            val json = JSONObject(eventParam)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key)
                // Only Int, Double and Boolean pass through as is. A Long such as 3000000000, a
                // nested object or JSONObject.NULL is sent as its string form.
                if (value !is Int && value !is Double && value !is Boolean) {
                    eventValues[key] = value.toString()
                } else {
                    eventValues[key] = value
                }
            }
        } catch (e: Exception) {
            // On a parse error the keys read so far are kept, and the event is still logged below.
            LogUtil.e("layaSdk", "eventParam parse error: ${e.message}")
        }
        // ContextHolder.context can be null; other callers in this file null-check it.
        AppsFlyerLib.getInstance().logEvent(ContextHolder.context, name, eventValues)
    }
    
}
