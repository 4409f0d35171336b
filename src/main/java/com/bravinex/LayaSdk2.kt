/*
 * Exposes ads, billing, analytics, remote config, rating dialogs and device ids to Java callers as
 * static methods on one Kotlin object, mostly forwarding to helper singletons. Ad ids arrive as
 * Double and are truncated to Int before lookup in AdManager.adsById. Interstitial, open and
 * reward show calls for an unknown id reply through CallbackDispatcher with a code -2 failure.
 * Billing state lives in BillingSdk fields that initBilling fills, so queryPurchases and the
 * Google Play branch of queryPendingOrders depend on it having run first. Network work is launched
 * on coroutine scopes and returns at once, and config setters write AttributionConfig override
 * maps that getConfigString reads back.
 */
package com.bravinex

import analytics.AdjustHelper
import analytics.AnalyticsManager
import analytics.AppsFlyerHelper
import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.bravinex.billing.BillingClientLifecycle
import com.bravinex.billing.BillingLifecycle
import com.bravinex.util.LogUtil
import app.ads.FirebaseAdLogger
import app.ads.RemoteConfigHelper
import app.ipinfo.IpInfoFetcher
import app.ipinfo.IpInfoServices
import kotlinx.coroutines.launch
import ads.mediation.AdManager
import app.network.DeviceParams
import app.billing.AttributionConfig
import app.billing.CallbackDispatcher
import sdk.ConsumeGoodsTask
import app.billing.PendingOrderFetch
import app.billing.PendingOrderQuery
import sdk.TraderProductsTask
import sdk.UserAssetsTask
import common.LocalStorage
import app.sdk.support.AdjustLifecycleTracker
import app.sdk.support.ConfigReader
import app.sdk.support.GsonProvider
import app.sdk.support.launchGooglePlayReview
import app.sdk.support.showRatingDialogAsync
import app.sdk.support.showStarRatingDialogAsync
import app.sdk.support.isVpnActive

object LayaSdk2 {

    /**
     * 消耗商品
     */
    @JvmStatic
    fun consumeGoods(oid: String, goodsAmount: Int) {
        // Launches on BillingSdk.scope and returns immediately, so the consumption outcome is
        // never returned to the caller.
        BillingSdk.scope.launch { ConsumeGoodsTask.consume(oid, goodsAmount) }
    }

    /**
     * AF关联distinctId
     */
    @JvmStatic
    fun SetAfDistinctId(distinctId: String) {
        AppsFlyerHelper.setDistinctId(distinctId)
    }

    /**
     * [isDebugPurchase]
     * 默认 true
     */
    @JvmField
    var isDebugPurchase: Boolean = true

    /**
     * 设置商品消耗类型（不做任何处理）
     */
    @JvmStatic
    fun setGoodsConsumeType(isSubscription: Boolean) {
    }

    /**
     * 得到用户资产中该商品的数量
     */
    @JvmStatic
    fun getAmount(orderId: String): Int {
        // Maps the order id to a product code, then returns the amount of the first asset whose
        // pid matches. A missing code, a null store or no match all yield 0, and later assets with
        // the same pid are ignored.
        val goodsId = BillingSdk.findProductCode(orderId) ?: return 0
        val assets = BillingSdk.purchaseStore?.assets ?: return 0
        return assets.firstOrNull { it.pid == goodsId }?.amount ?: 0
    }

    /**
     * 打印日志（调试）
     */
    @JvmStatic
    fun d(tag: String, log: String) {
        LogUtil.d(tag, log)
    }

    /**
     * 打印错误日志
     */
    @JvmStatic
    fun e(tag: String, log: String) {
        LogUtil.e(tag, log)
    }

    /**
     * 打印警告日志
     */
    @JvmStatic
    fun w(tag: String, log: String) {
        LogUtil.w(tag, log)
    }

    /**
     * 获取自定义远程配置
     */
    @JvmStatic
    fun getConfigString(key: String, def: String): String {
        // 远程配置中存在且非空时优先使用，否则使用本地设置的值
        val remoteConfig = RemoteConfigHelper.remoteConfig
        // Remote values are considered only after a successful fetch; otherwise the local override
        // map and then def decide.
        if (remoteConfig != null && RemoteConfigHelper.fetchSucceeded) {
            // Checks that the exact key is among the keys starting with it, so a key that is only
            // a prefix of other keys does not count.
            if (remoteConfig.getKeysByPrefix(key).contains(key)) {
                val value = remoteConfig.getString(key)
                // A blank remote value falls through: remote "" with override "b" returns "b", and
                // with no override returns def.
                if (value.isNotBlank()) {
                    return value
                }
            }
        }
        return AttributionConfig.stringOverrides[key] ?: def
    }

    /**
     * 获取自定义远程配置
     */
    @JvmStatic
    fun getConfigBool(key: String, def: Boolean): Boolean {
        // Unlike getConfigString, boolean lookup is wholly delegated to AttributionConfig, which
        // decides the precedence between remote values and overrides.
        return AttributionConfig.getBoolean(key, def)
    }

    /**
     * 设置自定义远程配置
     */
    @JvmStatic
    fun setConfigBool(key: String, value: Boolean) {
        // Writing a key again replaces its earlier override value in the map.
        AttributionConfig.boolOverrides[key] = value
    }

    /**
     * 设置自定义远程配置
     */
    @JvmStatic
    fun setConfigString(key: String, value: String) {
        // Overrides only take effect in getConfigString when remote config lacks the key, holds a
        // blank value or has not fetched successfully.
        AttributionConfig.stringOverrides[key] = value
    }

    /**
     * 设置af附加数据
     */
    @JvmStatic
    fun setAfAdditionalData(data: HashMap<String, Any>) {
        AppsFlyerHelper.setAdditionalData2(data)
    }

    @JvmStatic
    fun setUid(uid: String) {
        DeviceParams.saveDeviceId(uid)
    }

    /**
     * 广告是否准备好
     */
    @JvmStatic
    fun isAdReady(adId: Double): Boolean {
        // toInt truncates, so 2.9 looks up ad 2; an id with no registered ad reports not ready.
        val ad = AdManager.adsById[adId.toInt()] ?: return false
        // One loaded instance is enough; the ad counts as ready when any of its loaded ads reports
        // isLoaded.
        return ad.loadedAds.any { it.isLoaded() }
    }

    /**
     * reload广告
     */
    @JvmStatic
    fun reloadAd(adId: Double) {
        // The safe call makes an unknown id a silent no-op.
        AdManager.adsById[adId.toInt()]?.refreshLoadedAds()
    }

    /**
     * 查询订阅商品是否有效
     * [productId] 订阅商品id
     */
    @JvmStatic
    fun isSubscribing(productId: String): Boolean {
        // Checks a single product through BillingSdk, unlike the no-argument overload that scans
        // every asset.
        return BillingSdk.isSubscriptionInGrace(productId)
    }

    /**
     * 用户资产中是否有有效的订阅
     */
    @JvmStatic
    fun isSubscribing(): Boolean {
        // A null store yields false. expireAt is compared with epoch milliseconds, and an asset
        // whose expireAt equals the current time already counts as expired.
        val assets = BillingSdk.purchaseStore?.assets ?: return false
        val currentTimeMillis = System.currentTimeMillis()
        // 类型3、数量大于0且未过期
        return assets.any { it.productTp == 3 && it.amount > 0 && currentTimeMillis < it.expireAt }
    }

    /**
     * 资产是否有效
     */
    @JvmStatic
    fun isAssetValid(oId: String): Boolean {
        return BillingSdk.isSubscriptionActive(oId)
    }

    /**
     * 插屏广告展示（指定场景）
     */
    @JvmStatic
    fun showInterstitialAd(adId: Double, tag: String) {
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            // The tag is handed on to showAdForScene, which picks the scene-specific show path.
            ad.showAdForScene(tag)
        } else {
            // The failure goes to the interstitial callback channel, so the caller still gets a
            // reply when the id has no registered ad.
            CallbackDispatcher.dispatch(
                "showInterstitialCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 设置归因网络广告标记
     */
    @JvmStatic
    fun setAttributionNetworkAd(enabled: Boolean) {
        // Equivalent to setConfigBool with the fixed key attribution_network_ad, since both write
        // the same override map.
        AttributionConfig.boolOverrides["attribution_network_ad"] = enabled
    }

    /**
     * 开屏广告展示
     */
    @JvmStatic
    fun showOpenAd(openId: Double) {
        // Uses the same truncation and lookup as isAdReady; failures for open ads go to
        // showOpenCallback.
        val ad = AdManager.adsById[openId.toInt()]
        if (ad != null) {
            ad.showAdAsync()
        } else {
            CallbackDispatcher.dispatch(
                "showOpenCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 插屏广告展示
     */
    @JvmStatic
    fun showInterstitialAd(adId: Double) {
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            ad.showAdAsync()
        } else {
            CallbackDispatcher.dispatch(
                "showInterstitialCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * Banner广告展示
     */
    @JvmStatic
    fun showBannerAd(admobIds: String, maxIds: String) {
        // Forwards with an empty scene, so both banner entry points end in AdManager.showBanner.
        showBannerAd2(admobIds, maxIds, "")
    }

    /**
     * Banner广告展示
     */
    @JvmStatic
    fun showBannerAd2(admobIds: String, maxIds: String, scene: String) {
        AdManager.showBanner(admobIds, maxIds, scene)
    }

    /**
     * Banner广告隐藏
     */
    @JvmStatic
    fun hideBannerAd() {
        AdManager.clearBannerAsync()
    }

    /**
     * 设置Banner自动刷新间隔
     */
    @JvmStatic
    fun setBannerAutoRefreshInterval(interval: Double) {
        // The fractional part is dropped, for example 30.7 becomes 30 seconds.
        AdManager.setBannerAutoRefreshInterval(interval.toLong() * 1000)
    }

    /**
     * 请求通知权限
     */
    @JvmStatic
    fun requestPostNotificationsPermission() {
        NotificationPermissions.requestPostNotificationsPermission()
    }

    /**
     * 购买商品
     * @param oId
     */
    @JvmStatic
    fun purchase(oId: String, type: String) {
        // The host activity comes from AdjustLifecycleTracker.currentActivity rather than from the
        // caller, so the purchase attaches to whichever activity that tracker holds at this
        // moment.
        BillingSdk.purchase(AdjustLifecycleTracker.currentActivity, oId, type)
    }

    /**
     * 购买商品
     * @param oId
     */
    @JvmStatic
    fun purchase(oId: String) {
        // Same as the two-argument overload with a null type.
        BillingSdk.purchase(AdjustLifecycleTracker.currentActivity, oId, null)
    }

    /**
     * 查询订单
     * [productType] 商品类型
     */
    @JvmStatic
    fun queryPurchases(productType: String) {
        // Does nothing until initBilling has set billingLifecycle, because of the safe call.
        BillingSdk.billingLifecycle?.queryPurchases(productType)
    }

    /**
     * 是否拥有非消耗型商品
     * [oId] 商品id
     */
    @JvmStatic
    fun hasNonConsumable(oId: String): Boolean {
        return BillingSdk.hasConsumablePurchase(oId)
    }


    /**
     * 查询待处理订单（发货）
     */
    @JvmStatic
    fun queryPendingOrders(timeout: Int) {
        // Only timeout 1 tries the Google Play path; any other value, for example 5, goes straight
        // to PendingOrderFetch.fetch(5).
        if (timeout != 1) {
            BillingSdk.scope.launch { PendingOrderFetch.fetch(timeout) }
            return
        }

        // Both references are set by initBilling and read once into locals, so the coroutine
        // launched below receives non-null values.
        val client = BillingSdk.billingClientLifecycle
        val lifecycle = BillingSdk.billingLifecycle
        if (client == null || lifecycle == null) {
            LogUtil.e(
                "layaSdk-Billing",
                "queryPendingOrders: BillingSdk not initialized, skip GP pending check"
            )
            // Before initBilling, timeout 1 logs the error and falls back to fetch(1) rather than
            // dropping the request.
            BillingSdk.scope.launch { PendingOrderFetch.fetch(timeout) }
            return
        }
        // Runs on BillingSdk.scope, so this method returns before the query finishes.
        BillingSdk.scope.launch { PendingOrderQuery.queryPendingOrders(lifecycle, timeout, client) }
    }

    /**
     * 查询商品详情
     * @param productType 商品分类
     */
    @JvmStatic
    fun queryProducts(productType: String) {
        BillingSdk.queryProductDetailsManually(productType)
    }

    /**
     * 获取商城商品
     */
    @JvmStatic
    fun getTraderProducts() {
        LogUtil.d("layaSdk-Billing", "getTraderProducts start...")
        // 事件：请求商品数据
        val b = Bundle()
        b.putString("state", "0")
        AnalyticsManager.logEventLs("payment_get_products_start", b)
        BillingSdk.scope.launch { TraderProductsTask.fetch() }
    }

    /**
     * 获取用户资产
     */
    @JvmStatic
    fun getUserAssets() {
        BillingSdk.scope.launch { UserAssetsTask.fetch() }
    }

    /**
     * 获取平台商品
     * @param oId
     */
    @JvmStatic
    fun getPlatProduct(oId: String): String {
        // Returns an empty string when the id has no product item; otherwise it returns the item
        // serialized with the shared Gson instance.
        val goods = BillingSdk.findProductItem(oId) ?: return ""
        return GsonProvider.gson.toJson(goods)
    }

    /**
     * 获取平台商品详情
     * @param oId
     */
    @JvmStatic
    fun getPlatProductData(oId: String): String {
        // Follows the same empty-string convention as getPlatProduct but serializes the object
        // built by buildProductDetails.
        val data = BillingSdk.buildProductDetails(oId) ?: return ""
        return GsonProvider.gson.toJson(data)
    }

    /**
     * 获取平台商品price
     * @param oId
     */
    @JvmStatic
    fun getPlatProductPrice(oId: String): String {
        val product = BillingSdk.buildProductDetails(oId) ?: return ""
        // The first one-time offer price wins. Otherwise the price comes from the first pricing
        // phase of the first subscription offer, and an empty string is returned when neither
        // exists.
        val oneTimeOffer = product.oneTimePurchaseOfferDetails.firstOrNull()
        if (oneTimeOffer != null) {
            return oneTimeOffer.formattedPrice
        }
        return product.subscriptionOfferDetails.firstOrNull()?.pricingPhaseList?.firstOrNull()?.formattedPrice ?: ""
    }

    /**
     * 加载插屏广告
     */
    @JvmStatic
    fun loadInterstitialAd(admobIds: String, maxIds: String, autoReload: Boolean): Int {
        // The overload without a scene forwards an empty one.
        return loadInterstitialAd2(admobIds, maxIds, "", autoReload)
    }

    /**
     * 加载插屏广告
     * @param scene 扩展字段
     */
    @JvmStatic
    fun loadInterstitialAd2(admobIds: String, maxIds: String, scene: String, autoReload: Boolean): Int {
        return AdManager.loadInterstitial(admobIds, maxIds, scene, autoReload)
    }

    /**
     * 加载开屏广告
     */
    @JvmStatic
    fun loadOpenAd(admobIds: String, maxIds: String, autoReload: Boolean): Int {
        return loadOpenAd2(admobIds, maxIds, "", autoReload)
    }

    /**
     * 加载开屏广告
     * @param scene 扩展字段
     */
    @JvmStatic
    fun loadOpenAd2(admobIds: String, maxIds: String, scene: String, autoReload: Boolean): Int {
        return AdManager.loadOpenAd(admobIds, maxIds, scene, autoReload)
    }

    /**
     * 加载激励插屏广告
     */
    @JvmStatic
    fun loadRewardInterstitialAd2(admobIds: String, maxIds: String, autoReload: Boolean): Int {
        // Same as the overload with a scene, given an empty one.
        return AdManager.loadRewardInterstitial(admobIds, maxIds, "", autoReload)
    }

    /**
     * 加载激励插屏广告
     */
    @JvmStatic
    fun loadRewardInterstitialAd2(
        admobIds: String,
        maxIds: String,
        scene: String,
        autoReload: Boolean
    ): Int {
        return AdManager.loadRewardInterstitial(admobIds, maxIds, scene, autoReload)
    }

    /**
     * 激励插屏广告展示
     */
    @JvmStatic
    fun showRewardInterstitialAd(adId: Double) {
        // Same pattern as the other show methods, reporting failure on
        // showRewardInterstitialCallback.
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            ad.showAdAsync()
        } else {
            CallbackDispatcher.dispatch(
                "showRewardInterstitialCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 激励插屏广告展示（指定场景）
     */
    @JvmStatic
    fun showRewardInterstitialAd(adId: Double, tag: String) {
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            ad.showAdForScene(tag)
        } else {
            CallbackDispatcher.dispatch(
                "showRewardInterstitialCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 加载激励视频广告
     */
    @JvmStatic
    fun loadRewardVideoAd(admobIds: String, maxIds: String, autoReload: Boolean): Int {
        return loadRewardVideoAd2(admobIds, maxIds, "", autoReload)
    }

    /**
     * 加载激励视频广告
     */
    @JvmStatic
    fun loadRewardVideoAd2(admobIds: String, maxIds: String, scene: String, autoReload: Boolean): Int {
        return AdManager.loadRewardedVideo(admobIds, maxIds, scene, autoReload)
    }

    /**
     * 激励视频广告展示
     */
    @JvmStatic
    fun showRewardVideoAd(adId: Double) {
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            ad.showAdAsync()
        } else {
            // Reward video failures use the same code -2 payload on showRewardVideoCallback.
            CallbackDispatcher.dispatch(
                "showRewardVideoCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 激励视频广告展示（指定场景）
     */
    @JvmStatic
    fun showRewardVideoAd(adId: Double, tag: String) {
        val ad = AdManager.adsById[adId.toInt()]
        if (ad != null) {
            ad.showAdForScene(tag)
        } else {
            CallbackDispatcher.dispatch(
                "showRewardVideoCallback",
                mapOf(
                    "result" to false,
                    "code" to -2,
                    "msg" to "error"
                )
            )
        }
    }

    /**
     * 广告收益事件发送
     */
    @JvmStatic
    fun logAAdRevenueEvent(eventToken: String, revenue: Double?, currency: String, orderId: String, productId: String) {
        AdjustHelper.logAdjustRevenueEvent(eventToken, revenue!!, currency, orderId, productId)
    }

    /**
     * 上报事件（通过Token）
     * [json] json字符串（上报数据）
     */
    @JvmStatic
    fun logAEvent(eventName: String, json: String, token: String) {
        // The token moves to the first position in the AnalyticsManager call, while this method
        // takes it last.
        AnalyticsManager.logEventWithToken(token, eventName, json)
    }

    /**
     * 上报事件
     * [eventName] 事件名
     * [json] json字符串（上报数据）
     */
    @JvmStatic
    fun logAEvent(eventName: String, json: String) {
        // Unlike logEvent below, this goes through AnalyticsManager rather than straight to
        // FirebaseAdLogger.
        AnalyticsManager.logEvent(eventName, json)
    }

    /**
     * 初始化事件上报
     */
    @JvmStatic
    fun initAEvent() {
        // Without an application from LayaInitProvider, initialization is skipped silently, and a
        // later call can try again.
        val application = LayaInitProvider.application
        if (application != null) {
            AnalyticsManager.init(application)
        }
    }

    /**
     * 直接上报到firebase
     * [eventName] 事件名
     * [json] json字符串（上报数据）
     */
    @JvmStatic
    fun logEvent(eventName: String, json: String) {
        FirebaseAdLogger.logEventJson(eventName, json)
    }

    /**
     * 发送反馈
     */
    @JvmStatic
    fun gotoFeedback(isLike: Boolean, rate: String, msg: String) {
        AnalyticsManager.logFeedback(isLike, rate, msg)
    }

    /**
     * 跳转googlePlay评分
     */
    @JvmStatic
    fun gotoGooglePlayMark() {
        launchGooglePlayReview()
    }

    /**
     * 评分弹窗
     */
    @JvmStatic
    fun ratingDialog() {
        // ratingDialog opens the star variant, while feedbackDialog below opens
        // showRatingDialogAsync.
        showStarRatingDialogAsync()
    }

    /**
     * 客服反馈
     */
    @JvmStatic
    fun feedbackDialog() {
        showRatingDialogAsync()
    }

    /**
     * firebase远程配置字符串
     */
    @JvmStatic
    fun getFirebaseConfigString(key: String): String {
        return RemoteConfigHelper.getString(key)
    }

    /**
     * firebase远程配置长整数
     */
    @JvmStatic
    fun getFirebaseConfigLong(key: String): Int {
        return try {
            // Math.toIntExact throws ArithmeticException when the long does not fit in Int, so
            // 3000000000 returns 0, as does any other exception from the lookup.
            Math.toIntExact(RemoteConfigHelper.getLong(key))
        } catch (e: Exception) {
            0
        }
    }

    /**
     * firebase远程配置布尔值
     */
    @JvmStatic
    fun getFirebaseConfigBool(key: String): Boolean {
        return RemoteConfigHelper.getBool(key)
    }

    /**
     * 远程配置是否成功
     */
    @JvmStatic
    fun isFirebaseRemoteConfigInit(): Boolean {
        // This same flag gates whether getConfigString trusts remote values.
        return RemoteConfigHelper.fetchSucceeded
    }

    /**
     * 是否开启VPN
     */
    @JvmStatic
    fun isOpenVpn(): Boolean {
        return isVpnActive()
    }

    /**
     * 得到uid
     */
    @JvmStatic
    fun getUid(): String {
        return DeviceParams.loadDeviceId(false)
    }

    /**
     * 得到did
     */
    @JvmStatic
    fun getDid(): String {
        // Returns an empty string when no did is stored.
        return LocalStorage.getString("did", "")
    }

    /**
     * 设置af自定义数据
     */
    @JvmStatic
    fun updateAfCustomData() {
        AppsFlyerHelper.updateCustomData()
    }

    /**
     * 得到ip的地址及归属地信息
     */
    @JvmStatic
    fun getIpInfo() {
        // Launched on IpInfoServices.scope, so nothing is returned to the caller.
        IpInfoServices.scope.launch { IpInfoFetcher.fetch() }
    }

    /**
     * 初始化内购
     */
    @JvmStatic
    fun initBilling(activity: Activity) {
        // Logged before the application check, so this event appears even when initialization
        // stops early.
        AnalyticsManager.logEventLs("payment_game_init_billing", Bundle().apply { putString("activity", activity.localClassName) })
        // Without an application, the method returns before the start event and before any billing
        // setup.
        val application = LayaInitProvider.application ?: return
        // 事件：开始初始化（state=0）
        val startBundle = Bundle()
        startBundle.putString("state", "0")
        AnalyticsManager.logEventLs("payment_init_start", startBundle)
        // A missing LAYA_SDK_SECRET_KEY entry becomes an empty string, and the same value is later
        // handed to billingLifecycle as its crypto key.
        val secretKey = app.sdk.support.ConfigReader("LAYA_SDK_SECRET_KEY") ?: ""
        BillingSdk.lastProductId = secretKey
        // Both billing objects observe the activity's lifecycle. An Activity that is not a
        // LifecycleOwner stops here after payment_init_start is logged but before any BillingSdk
        // field is set.
        val owner = activity as? LifecycleOwner
        if (owner == null) {
            LogUtil.e(
                "layaSdk-Billing",
                "Init failed: activity is not a LifecycleOwner. Make sure your Activity extends AppCompatActivity."
            )
            return
        }
        // 双重检查创建单例
        val clientLifecycle = BillingClientLifecycle.instance ?: synchronized(BillingClientLifecycle) {
            BillingClientLifecycle.instance
                ?: BillingClientLifecycle(application).also { BillingClientLifecycle.instance = it }
        }
        owner.lifecycle.addObserver(clientLifecycle)
        // Publishing these fields is what lets queryPendingOrders take its Google Play branch and
        // lets queryPurchases act.
        BillingSdk.billingClientLifecycle = clientLifecycle
        // BillingLifecycle is obtained from the client, so the client must exist and be registered
        // first.
        val billingLifecycle = BillingLifecycle.factory.getInstance(clientLifecycle)
        owner.lifecycle.addObserver(billingLifecycle)
        billingLifecycle.cryptoKey = secretKey
        BillingSdk.billingLifecycle = billingLifecycle
        val successBundle = Bundle()
        successBundle.putString("state", "0")
        // The success event reuses state "0", matching the start event.
        AnalyticsManager.logEventLs("payment_init_success", successBundle)
        LogUtil.d("layaSdk-Billing", "BillingSdk initialized")
    }

    /**
     * 设置Adjust支付事件token
     */
    @JvmStatic
    fun setAdjustPayEventToken(token: String) {
        // Replaces any token previously stored on BillingSdk.
        BillingSdk.adjustPayEventToken = token
    }
}
