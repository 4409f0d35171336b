/*
 * Starts the Facebook SDK once, using the app id and client token from config. Initialization is
 * skipped when either value is blank, and any exception is logged rather than thrown.
 */
package analytics

import android.app.Application
import android.content.Context
import app.sdk.support.ConfigReader
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.bravinex.util.LogUtil

/**
 * Facebook SDK 工具类
 */
object FacebookHelper {
    
    /**
     * Set only after every SDK call below succeeds, so a skipped or failed attempt leaves it false
     * and a later call tries again.
     */
    var facebookInitialized = false
    
    /**
     * 初始化 Facebook SDK
     */
    fun initFacebook(context: Context) {
        if (facebookInitialized) return
        
        try {
            // A missing key becomes "" and takes the blank path.
            val appId = ConfigReader.getString(context, "LAYA_FACEBOOK_APP_ID") ?: ""
            if (appId.isBlank()) {
                LogUtil.w("layaSdk.Facebook","Facebook App ID not configured, skip initialization")
                return
            }
            
            val clientToken = ConfigReader.getString(context, "LAYA_FACEBOOK_CLIENT_TOKEN") ?: ""
            if (clientToken.isBlank()) {
                LogUtil.w("layaSdk.Facebook","Facebook Client Token not configured, skip initialization")
                return
            }

            // The client token is masked in the log; only the app id is printed.
            LogUtil.d("layaSdk.Facebook", "appId=${appId}, clientToken=***")

            // 设置 App ID
            FacebookSdk.setApplicationId(appId)
            // 设置 Client Token
            FacebookSdk.setClientToken(clientToken)
            // 初始化 SDK
            FacebookSdk.sdkInitialize(context)
            // 启用自动记录应用事件
            AppEventsLogger.activateApp(context.applicationContext as Application)
            
            facebookInitialized = true
            LogUtil.d("layaSdk.Facebook","Facebook SDK initialized, appId=$appId")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.Facebook","Facebook SDK init error: ${e.message}")
        }
    }
}
