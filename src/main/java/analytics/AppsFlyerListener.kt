/*
 * Handles AppsFlyer attribution callbacks; AnalyticsManager.init registers it. On success it
 * stores the media source under "at_network_af" and compares it with the stored "at_network" value
 * through logAttributionCompare. Failures are only logged, and app-open attribution is ignored.
 */
package analytics

import com.appsflyer.AppsFlyerConversionListener
import com.bravinex.util.LogUtil
import common.LocalStorage

/**
 * AppsFlyer 归因监听器
 */
class AppsFlyerListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String?, Any?>) {
        // A missing or null media_source becomes "" and is still stored and compared.
        val mediaSource = conversionData["media_source"]?.toString() ?: ""
        LogUtil.d("layaSdk.AppsFlyer","AppsFlyer attribution: media_source=$mediaSource")
        LocalStorage.putString("at_network_af", mediaSource)
        val umSource = LocalStorage.getString("at_network", "")
        AppsFlyerHelper.logAttributionCompare(mediaSource,umSource)
    }
    
    override fun onConversionDataFail(errorMessage: String) {
        LogUtil.e("layaSdk.AppsFlyer","AppsFlyer attribution fail: $errorMessage")
    }
    
    override fun onAppOpenAttribution(attributionData: MutableMap<String?, String?>) {
    }
    
    override fun onAttributionFailure(errorMessage: String) {
        LogUtil.e("layaSdk.AppsFlyer","AppsFlyer attribution failure: $errorMessage")
    }
}
