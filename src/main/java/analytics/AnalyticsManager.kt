/*
 * Starts the attribution SDKs once per process and fans events out to them. init reads the
 * manifest-style config, sets adjustEnabled and appsFlyerEnabled, starts Adjust and AppsFlyer
 * through their helpers, starts TikTok when both its id and secret exist, and logs AppInstall on
 * first launch. The helper objects check these two flags before every SDK call, so init must run
 * before events can reach Adjust or AppsFlyer. JSON events go to AppsFlyer and AnalyticsLogger,
 * and also to Adjust when a token is given; Bundle events go to Firebase and AnalyticsLogger.
 */
package analytics

import android.content.Context
import android.os.Bundle
import app.ads.FirebaseAdLogger
import app.ads.RemoteConfigHelper
import app.sdk.support.ConfigReader
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil
import com.tiktok.TikTokBusinessSdk
import common.AnalyticsLogger
import common.LocalStorage

/**
 * 分析管理器
 */
object AnalyticsManager {
    /**
     * This flag is never reset. init runs once per process, even if the first call found nothing
     * configured.
     */
    var initStarted = false
    /**
     * Set true whenever a non-blank Adjust id is configured, even if
     * AdjustHelper.adjustInitialized was already true; AdjustHelper and logEventWithToken check it
     * before sending.
     */
    var adjustEnabled = false
    /**
     * Set true whenever a non-blank AppsFlyer key is configured; AppsFlyerHelper and logEvent
     * check it before sending.
     */
    var appsFlyerEnabled = false

    /**
     * 初始化 Adjust、AppsFlyer 和 TikTok
     */
    fun init(context: Context) {
        // The flag is set before any SDK work, so a second call returns here even if the first one
        // threw partway through.
        if (initStarted) return
        initStarted = true

        LogUtil.d("layaSdk","logEvent init")

        //  Adjust 初始化
        val adjustId = ConfigReader.getString(context, "LAYA_ADJUST_ID") ?: ""
        // A missing key becomes "", so a missing or blank id leaves adjustEnabled false.
        if (adjustId.isNotBlank()) {
            adjustEnabled = true
            // Requires LayaInitProvider.application to be set before init; the !! throws
            // otherwise.
            val application = LayaInitProvider.application!!
            if (!AdjustHelper.adjustInitialized) {
                // Set before initSdk, so a throw from the SDK blocks any retry.
                AdjustHelper.adjustInitialized = true
                val isDebug = ConfigReader.getBoolean(application, "LAYA_SDK_IS_DEBUG", false)
                val appToken = ConfigReader.getString(application, "LAYA_ADJUST_ID")
                if (!appToken.isNullOrBlank()) {
                    // For example, LAYA_SDK_IS_DEBUG true gives "sandbox" with VERBOSE logging;
                    // false gives "production" with the SDK's default level.
                    val environment = if (isDebug) "sandbox" else "production"
                    val config = AdjustConfig(application, appToken, environment)
                    if (isDebug) {
                        config.setLogLevel(LogLevel.VERBOSE)
                    }
                    config.enableCostDataInAttribution()
                    Adjust.initSdk(config)
                    // Runs after initSdk and after adjustEnabled is set at 142; fetchAdid returns
                    // early without that flag.
                    AdjustHelper.fetchAdid()
                }
            }
        }
        //  AppsFlyer 初始化
        val appsFlyerId = ConfigReader.getString(context, "LAYA_APPSFLYER_KEY") ?: ""
        if (appsFlyerId.isNotBlank()) {
            appsFlyerEnabled = true
            val application = LayaInitProvider.application!!
            if (!AppsFlyerHelper.appsFlyerInitialized) {
                AppsFlyerHelper.appsFlyerInitialized = true
                val isDebug = ConfigReader.getBoolean(application, "LAYA_SDK_IS_DEBUG", false)
                val devKey = ConfigReader.getString(application, "LAYA_APPSFLYER_KEY")
                if (!devKey.isNullOrBlank()) {
                    // AppsFlyerListener receives the conversion data and stores the media source.
                    AppsFlyerLib.getInstance().init(devKey, AppsFlyerListener(), application)
                    // Custom data and the cached user id and data are all applied before start.
                    // setDebugLog comes only after start.
                    // Also sends the Additional Data cached before init, with did_type, did and avc.
                    AppsFlyerHelper.updateCustomData()
                    // 传入初始化前缓存的 CustomerUserId
                    val customerUserId = AppsFlyerHelper.customerUserId
                    // Filled by setDistinctId when it was called before this init.
                    if (!customerUserId.isNullOrBlank()) {
                        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
                    }
                    AppsFlyerLib.getInstance().start(application)
                    if (isDebug) {
                        AppsFlyerLib.getInstance().setDebugLog(true)
                    }
                    // Only stores the AppsFlyer UID under "mmpid" when none is stored; the return
                    // value is unused.
                    AppsFlyerHelper.getMmpid()
                }
            }
        }
        
        //  TikTok 初始化
        val appContext: Context = LayaInitProvider.application!!
        // TikTok has no enabled flag. This block reads tikTokInitialized but never sets it, and
        // TikTokHelper reports only while it is true.
        if (!TikTokHelper.tikTokInitialized) {
            val ttAppId = ConfigReader.getString(appContext, "LAYA_TIKTOK_TT_APP_ID")
            val appSecret = ConfigReader.getString(appContext, "LAYA_TIKTOK_APP_SECRET")
            if (!ttAppId.isNullOrBlank() && !appSecret.isNullOrBlank()) {
                TikTokHelper.tikTokDebug = ConfigReader.getBoolean(appContext, "LAYA_SDK_IS_DEBUG", false)
                // The Android package name goes to setAppId and the configured TikTok id to
                // setTTAppId.
                val config = TikTokBusinessSdk.TTConfig(appContext, appSecret)
                    .setAppId(appContext.packageName)
                    .setTTAppId(ttAppId)
                if (TikTokHelper.tikTokDebug) {
                    config.openDebugMode()
                    config.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG)
                }
                // The outcome goes to TikTokInitCallback.
                TikTokBusinessSdk.initializeSdk(config, TikTokInitCallback())
            } else {
                LogUtil.d("layaSdk.TikTok", "TikTok SDK not configured, skip init")
            }
        }

        // 首次启动
        if (LocalStorage.isFirstLaunch()) {
            // Marked done before logging, so AppInstall is logged at most once per stored
            // first-launch state, whichever SDKs are configured.
            LocalStorage.markFirstLaunchDone()  // 设置首次启动完成
            AnalyticsLogger.logJsonEvent("AppInstall", null)
        }
    }

    /**
     * 统一事件上报接口（Bundle 参数）
     */
    fun logEventWithBundle(event: String, bundle: Bundle) {
        // Bundle events skip Adjust and AppsFlyer.
        FirebaseAdLogger.logEvent(event, bundle)
        AnalyticsLogger.logBundleEvent(event, bundle)
    }

    /**
     * 统一事件上报接口
     */
    fun logEvent(name: String, eventParam: String) {
        LogUtil.d("layaSdk","logEvent $name $eventParam")
        // adRevenue is dropped here entirely, AnalyticsLogger included.
        if (name == "adRevenue") {
            LogUtil.d("layaSdk", "adRevenue can auto up")
            return
        }
        if (appsFlyerEnabled) {
            AppsFlyerHelper.logAppsflyerEvent(name, eventParam)
        }

        // AnalyticsLogger 上报
        AnalyticsLogger.logJsonEvent(name, eventParam)
    }

    /**
     * Same as logEvent, but the event also goes to Adjust, with token as the Adjust event code and
     * name used for AppsFlyer and AnalyticsLogger.
     */
    fun logEventWithToken(token: String, name: String, eventParam: String) {
        LogUtil.d("layaSdk","logEvent $name $eventParam")
        if (name == "adRevenue") {
            LogUtil.d("layaSdk", "adRevenue can auto up")
            return
        }
        // Adjust 上报（使用 token 作为 event code）
        if (adjustEnabled) {
            AdjustHelper.logAdjustEvent(token, eventParam)
        }

        // AppsFlyer 上报（事件名同名）
        if (appsFlyerEnabled) {
            AppsFlyerHelper.logAppsflyerEvent(name, eventParam)
        }
        // AnalyticsLogger 上报
        AnalyticsLogger.logJsonEvent(name, eventParam)
    }

    /**
     * 上报反馈事件
     * @param isLike true=喜欢, false=不喜欢
     * @param rate 评分
     * @param msg 反馈消息
     */
    fun logFeedback(isLike: Boolean, rate: String?, msg: String?) {
        // For example, isLike true sends only type=like; isLike false with rate "3" and msg ""
        // sends type=dislike and rate=3.
        val bundle = Bundle().apply {
            putString("type", if (isLike) "like" else "dislike")
            if (!isLike) {
                if (!rate.isNullOrEmpty()) {
                    putString("rate", rate)
                }
                if (!msg.isNullOrEmpty()) {
                    putString("msg", msg)
                }
            }
        }
        AnalyticsManager.logEventWithBundle("feedback", bundle)
    }

    /**
     * 记录 Ls 埋点事件
     * 如果开关 isOpenLsEvent 关闭,则不上报
     */
    fun logEventLs(event: String, bundle: Bundle) {
        // Only a false value from RemoteConfigHelper stops the event; Ls events go only to
        // AnalyticsLogger, not Firebase.
        val enabled = RemoteConfigHelper.getBooleanOrTrue("isOpenLsEvent")
        if (!enabled) {
            LogUtil.d("layaSdk", "logEventLs skipped: $event (isOpenLsEvent=false)")
            return
        }
        LogUtil.d("layaSdk", "logEventLs $event , $bundle")
        AnalyticsLogger.logBundleEvent(event, bundle)
    }
}
