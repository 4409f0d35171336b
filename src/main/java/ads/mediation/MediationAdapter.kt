/*
 * Manages a pool of ads of one ad type, drawn from AdMob and AppLovin MAX placement ids, and shows
 * the loaded ad with the highest revenue. The init block picks which platforms to use from
 * attribution config and creates ads through AdFactory. Any id whose creation returns null is
 * queued in pendingAds, which retryPendingLoads drains on a one-second timer. Each created ad
 * first gets a callback that forwards events to the mutable listener. The companion show functions
 * replace that callback with a per-type callback that reports the result to the game through
 * CallbackDispatcher. The instance methods post their work to the main looper, so the loadAd and
 * showAd calls made through them run on the main thread, after the caller has returned.
 */
package ads.mediation

import analytics.AnalyticsManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import app.ads.RemoteConfigHelper
import app.billing.AttributionConfig
import app.billing.CallbackDispatcher
import com.bravinex.util.LogUtil

/**
 * The two id lists are read only inside init and are not kept as fields. scene is a var because
 * showAdWithScene overwrites it, and autoReload is passed unchanged to every loadAd call made by
 * applySettings and retryPendingLoads.
 */
class MediationAdapter(
    private val adType: String,
    admobIds: ArrayList<String>,
    maxIds: ArrayList<String>,
    var scene: String,
    private val autoReload: Boolean
) {
    /**
     * Drawn from the shared companion generator when the instance is built, so the first adapter
     * in the process gets 1, the next gets 2, and so on. getInstanceId only returns it.
     */
    private val instanceId: Int = idGenerator.nextId()

    /**
     * Holds every ad that AdFactory managed to create, whether or not it has finished loading.
     * Order follows creation: in the default path AdMob ids come before MAX ids, and ads created
     * by retries are appended at the end. This order matters because selectBestAd keeps the
     * earlier ad on a revenue tie.
     */
    val loadedAds = ArrayList<BaseAd>()

    // 用于 UI 线程操作
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids whose AdFactory.createAd call returned null. Each entry stays here until a retry
     * succeeds in creating its ad.
     */
    private val pendingAds = ArrayList<DelayLoadBean>()

    /**
     * Read at event time by the forwarding callbacks installed on each ad, so it may be set or
     * replaced after construction. While it is null, forwarded events are dropped.
     */
    var listener: BaseAd.AdLoadCallback? = null

    companion object {
        /**
         * Last id handed out by IdGenerator; 0 means no adapter has taken an id yet.
         */
        var idCounter: Int = 0
        val idGenerator = IdGenerator()

        /**
         * Gives each ad in loadedAds the adapter's current scene and starts its load with
         * autoReload. It covers only the ads already in the list when it runs, and each call
         * repeats loadAd on every one of them.
         */
        fun applySettings(adapter: MediationAdapter) {
            for (ad in adapter.loadedAds) {
                ad.setSceneAlias(adapter.scene)
                ad.loadAd(adapter.autoReload)
            }
        }

        /**
         * Attaches the best loaded ad to the given container without checking adType. When no ad
         * is loaded, it returns without showing anything and without reporting to the game.
         */
        fun showBannerAd(adapter: MediationAdapter, group: ViewGroup) {
            val ad = adapter.selectBestAd() ?: return
            ad.setSceneAlias(adapter.scene)
            ad.onAttachView(group)
        }

        /**
         * Shows the best loaded ad for the adapter's type and tags the result with a scene. All
         * four types follow the same pattern. On success, a non-empty gameScene becomes the
         * adapter's scene, the scene-aware callback replaces the forwarding one, and showAd
         * starts. With no loaded ad, a failure with code -2 goes straight to the type's dispatcher
         * channel.
         */
        fun showAdWithScene(adapter: MediationAdapter, gameScene: String) {
            val ad = adapter.selectBestAd()
            LogUtil.d("layaSdk", "adType:${adapter.adType} gameScene:${gameScene} scene:${adapter.scene}")
            // Type strings must match exactly. Any other adType, including a case variant, matches
            // no branch, and no callback is dispatched.
            when (adapter.adType) {
                "Open" -> {
                    if (ad != null) {
                        // An empty gameScene keeps the previous scene, so a caller can pass an
                        // empty string to reuse the last one. The change persists: later retries
                        // and the scene-aware callbacks read the updated value.
                        if (gameScene.isNotEmpty()) {
                            adapter.scene = gameScene
                        }
                        // The listener and scene alias are set before showAd, so events the
                        // show produces reach this callback rather than the load-error forwarder.
                        ad.setListener(OpenCallbackWithScene(adapter))
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        // The scene is updated only when an ad exists, so this failure payload
                        // carries the adapter's previous scene, not gameScene. Example: with scene
                        // "home", gameScene "shop" and no loaded ad, the payload has scene "home".
                        CallbackDispatcher.dispatch(
                            "showOpenCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error",
                                "scene" to adapter.scene
                            )
                        )
                    }
                }

                "Interstitial" -> {
                    if (ad != null) {
                        if (gameScene.isNotEmpty()) {
                            adapter.scene = gameScene
                        }
                        ad.setListener(InterstitialCallbackWithScene(adapter))
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        CallbackDispatcher.dispatch(
                            "showInterstitialCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error",
                                "scene" to adapter.scene
                            )
                        )
                    }
                }

                "Rewarded_Interstitial" -> {
                    if (ad != null) {
                        if (gameScene.isNotEmpty()) {
                            adapter.scene = gameScene
                        }
                        ad.setListener(RewardInterstitialCallbackWithScene(adapter))
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        CallbackDispatcher.dispatch(
                            "showRewardInterstitialCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error",
                                "scene" to adapter.scene
                            )
                        )
                    }
                }

                "Rewarded_Video" -> {
                    if (ad != null) {
                        if (gameScene.isNotEmpty()) {
                            adapter.scene = gameScene
                        }
                        ad.setListener(RewardVideoCallbackWithScene(adapter))
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        LogUtil.d("test", "ad is null gameScene:$gameScene")
                        // Unlike the other three types, this failure payload has no scene key.
                        // Instead it has a gameScene key holding the argument as passed, even when
                        // it is empty.
                        CallbackDispatcher.dispatch(
                            "showRewardVideoCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error",
                                "gameScene" to gameScene
                            )
                        )
                    }
                }
            }
        }

        /**
         * Uses the same selection and dispatch as showAdWithScene, but it never changes the scene.
         * Neither its callbacks nor its failure payloads carry a scene key, though the ad still
         * gets the current scene alias.
         */
        fun showAd(adapter: MediationAdapter) {
            val ad = adapter.selectBestAd()

            LogUtil.d("layaSdk", "adType:${adapter.adType}")
            when (adapter.adType) {
                "Open" -> {
                    if (ad != null) {
                        ad.setListener(OpenAdCallback())
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        CallbackDispatcher.dispatch(
                            "showOpenCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error"
                            )
                        )
                    }
                }

                "Interstitial" -> {
                    if (ad != null) {
                        ad.setListener(InterstitialCallback())
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        CallbackDispatcher.dispatch(
                            "showInterstitialCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error"
                            )
                        )
                    }
                }

                "Rewarded_Interstitial" -> {
                    if (ad != null) {
                        ad.setListener(RewardInterstitialCallback())
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        CallbackDispatcher.dispatch(
                            "showRewardInterstitialCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error"
                            )
                        )
                    }
                }

                "Rewarded_Video" -> {
                    if (ad != null) {
                        LogUtil.d("layaSdk", "ad")
                        ad.setListener(RewardVideoCallback())
                        ad.setSceneAlias(adapter.scene)
                        ad.showAd()
                    } else {
                        LogUtil.d("test", "ad is null")
                        CallbackDispatcher.dispatch(
                            "showRewardVideoCallback", mapOf(
                                "result" to false,
                                "code" to -2,
                                "msg" to "error"
                            )
                        )
                    }
                }
            }
        }
    }

    init {
        LogUtil.d("layaSdk", "MediationAdapter init admobIds size: ${admobIds.size},maxIds size: ${maxIds.size}")
        
        // 获取 attribution network 信息
        val attributionNetwork = AttributionConfig.getAttributionSourceType()
        LogUtil.d("layaSdk", "MediationAdapter attributionNetwork: $attributionNetwork")
        
        // 根据投放来源决定加载哪个平台的广告
        
        // 第一步：检查 attribution_network_ad 开关，如果为 false 则加载所有平台（默认）
        val attributionEnabled = AttributionConfig.getBoolean("attribution_network_ad", false)
        LogUtil.d("layaSdk", "MediationAdapter attributionEnabled: $attributionEnabled")
        
        // 第二步：开关打开时，从远程配置获取 AppLovin 的归因值
        val applovinAttributionValue = if (attributionEnabled) {
            // Read only when the switch is on, so the default path never consults the remote
            // config.
            val remoteValue = RemoteConfigHelper.getAttributionNetwork()
            LogUtil.d("layaSdk", "MediationAdapter applovinAttributionValue: $remoteValue")
            remoteValue
        } else {
            ""
        }
        
        // 第三步：如果 attribution_network_ad 为 false，直接加载所有平台（默认）
        // 否则，归因来源与远程配置值一致且有 MAX 广告位时，判定为 AppLovin MAX
        val isAppLovinMax = if (attributionEnabled) {
            // Example: attribution source "AppLovin" and remote value "applovin" match ignoring
            // case, so with two MAX ids the result is true. With no MAX ids it is false, and the
            // AdMob-only branch runs even though the source matched.
            attributionNetwork.equals(applovinAttributionValue, ignoreCase = true) && maxIds.isNotEmpty()
        } else {
            // attribution_network_ad 为 false 时，直接加载所有平台
            false
        }

        // The three branches differ only in which id lists they walk and in the decision string
        // they log. All three send an ad_attribution_decision event before creating ads, and only
        // the MAX branch leaves remote_applovin_value out of it.
        if (isAppLovinMax) {
            // AppLovin MAX 投放：只加载 MAX 平台
            LogUtil.d("layaSdk", "MediationAdapter filter by attribution: AppLovin MAX only")
            
            // 上传埋点：广告加载决策
            val eventBundle = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "max_only")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            // The event is logged once per adapter, before any ad is created. Its counts are
            // therefore the sizes of the lists passed in, not how many ads AdFactory produced.
            AnalyticsManager.logEventLs("ad_attribution_decision", eventBundle)
            
            // Each created ad gets the forwarding callback before it joins loadedAds. This loop
            // does not call loadAd; the posted refreshLoadedAds does that.
            for (id in maxIds) {
                val ad = AdFactory.createAd(adType, "MAX", id)
                if (ad != null) {
                    // The forwarding callback reads `listener` each time an event fires. A
                    // listener set after construction still receives load errors, until a show
                    // call replaces this callback with setListener.
                    ad.setListener(object : BaseAd.AdLoadCallback {
                        override fun onAdEvent(event: String, code: Int, msg: String) {
                            listener?.onAdEvent(event, code, msg)
                        }
                    })
                    this.loadedAds.add(ad)
                } else {
                    // A null from AdFactory does not drop the id. It is queued with its type and
                    // platform so retryPendingLoads can call createAd with the same arguments.
                    this.pendingAds.add(DelayLoadBean(adType, "MAX", id))
                }
            }
        } else if (attributionEnabled) {
            // AdMob 投放（非 AppLovin MAX）：只加载 AdMob 平台（仅在 attribution_network_ad 为 true 时）
            LogUtil.d("layaSdk", "MediationAdapter filter by attribution: AdMob only")
            
            // 上传埋点：广告加载决策
            val eventBundle = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "admob_only")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putString("remote_applovin_value", applovinAttributionValue)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            AnalyticsManager.logEventLs("ad_attribution_decision", eventBundle)
            
            // This branch runs whenever the switch is on and the MAX test failed. With an empty
            // admobIds list, the adapter ends with no ads and nothing pending, so selectBestAd
            // returns null for every show.
            for (id in admobIds) {
                val ad = AdFactory.createAd(adType, "ADMOB", id)
                if (ad != null) {
                    ad.setListener(object : BaseAd.AdLoadCallback {
                        override fun onAdEvent(event: String, code: Int, msg: String) {
                            listener?.onAdEvent(event, code, msg)
                        }
                    })
                    this.loadedAds.add(ad)
                } else {
                    this.pendingAds.add(DelayLoadBean(adType, "ADMOB", id))
                }
            }
        } else {
            // attribution_network_ad 为 false：直接加载所有平台（默认）
            LogUtil.d("layaSdk", "MediationAdapter load all platforms (default)")
            
            // 上传埋点：广告加载决策
            val eventBundle = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "all_platforms")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putString("remote_applovin_value", applovinAttributionValue)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            AnalyticsManager.logEventLs("ad_attribution_decision", eventBundle)
            
            // 先加载 AdMob 平台
            for (id in admobIds) {
                // AdMob ads are created first, so on equal revenue selectBestAd picks an AdMob ad
                // over a MAX one.
                val ad = AdFactory.createAd(adType, "ADMOB", id)
                if (ad != null) {
                    ad.setListener(object : BaseAd.AdLoadCallback {
                        override fun onAdEvent(event: String, code: Int, msg: String) {
                            listener?.onAdEvent(event, code, msg)
                        }
                    })
                    this.loadedAds.add(ad)
                } else {
                    this.pendingAds.add(DelayLoadBean(adType, "ADMOB", id))
                }
            }
            // 再加载 AppLovin MAX 平台
            for (id in maxIds) {
                val ad = AdFactory.createAd(adType, "MAX", id)
                if (ad != null) {
                    ad.setListener(object : BaseAd.AdLoadCallback {
                        override fun onAdEvent(event: String, code: Int, msg: String) {
                            listener?.onAdEvent(event, code, msg)
                        }
                    })
                    this.loadedAds.add(ad)
                } else {
                    this.pendingAds.add(DelayLoadBean(adType, "MAX", id))
                }
            }
        }
        // The first retry is scheduled one second after construction, and only if some creation
        // failed. An adapter whose ads were all created never starts the retry timer.
        if (this.pendingAds.isNotEmpty()) {
            scheduleRetryLoad()
        }

        // This is posted, not run inline, so scene alias and autoReload are applied after the
        // constructor returns. Ads added later by retryPendingLoads are configured there instead.
        this.refreshLoadedAds()
    }

    // 选出已加载且收益最高的广告
    fun selectBestAd(): BaseAd? {
        // Returns the loaded ad with the highest getRevenue, treating a null revenue as 0.0. Ads
        // not yet loaded are skipped, and an empty list or a list with no loaded ad gives null.
        var bestAd: BaseAd? = null
        for (ad in loadedAds) {
            if (!ad.isLoaded()) {
                continue
            }

            // The strict > keeps the earlier ad on ties, and the first loaded ad is taken even
            // when its revenue is null. Example: loaded revenues null, 0.5 and 0.5 in list order
            // pick the second ad, because the third is not strictly greater.
            if (bestAd == null || (ad.getRevenue() ?: 0.0) > (bestAd.getRevenue() ?: 0.0)) {
                bestAd = ad
            }
        }

        return bestAd
    }

    // 切换到主线程执行
    fun showBanner(viewGroup: ViewGroup) {
        // Posting returns at once. The banner attaches on the main thread later, and failing to
        // find an ad is silent.
        mainHandler.post { showBannerAd(this, viewGroup) }
    }

    fun showAdForScene(gameScene: String) {
        // The scene change and the show both happen on the main thread. The outcome therefore
        // reaches the game only through CallbackDispatcher, never as a return value.
        mainHandler.post { showAdWithScene(this, gameScene) }
    }

    fun getInstanceId(): Int {
        return instanceId
    }

    // 切换到主线程执行
    fun refreshLoadedAds() {
        // Posted rather than run directly, so the caller's thread is never used for loadAd.
        // Calling it again reloads every ad already in loadedAds.
        mainHandler.post { applySettings(this) }
    }

    fun showAdAsync() {
        // Posts the scene-less show path; its result arrives later through CallbackDispatcher.
        this.mainHandler.post { showAd(this) }
    }

    /**
     * Posts one retry 1000 ms ahead on the main looper. retryPendingLoads calls this again while
     * entries remain, so attempts repeat each second for as long as createAd keeps returning null,
     * with no attempt limit.
     */
    fun scheduleRetryLoad() {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                this@MediationAdapter.retryPendingLoads()
            }
        }, 1000)
        LogUtil.d("layaSdk", "start tryDelayLoadAd size:" + pendingAds.size)
    }

    /**
     * Ads created here missed the refreshLoadedAds pass in init, so their scene alias and autoReload
     * are set directly.
     */
    private fun retryPendingLoads() {
        // Successful beans are collected here and removed after the loop, because removing from
        // pendingAds while iterating over it would throw ConcurrentModificationException.
        val tryloadList = ArrayList<DelayLoadBean>()

        for (bean in pendingAds) {
            // Each pending id gets one createAd attempt per pass. A null leaves its bean in
            // pendingAds for the next pass.
            val ad = AdFactory.createAd(bean.adType, bean.medSource, bean.adid)
            if (ad != null) {
                ad.setListener(object : BaseAd.AdLoadCallback {
                    override fun onAdEvent(event: String, code: Int, msg: String) {
                        listener?.onAdEvent(event, code, msg)
                    }
                })

                // Uses the scene as it is now, so a scene set by showAdWithScene before the retry
                // is applied to the new ad.
                ad.setSceneAlias(scene)
                ad.loadAd(autoReload)
                loadedAds.add(ad)
                tryloadList.add(bean)
                LogUtil.d("layaSdk", "tryLoad success !!$bean")
            }
        }

        // DelayLoadBean is a data class, so removeAll matches beans by field equality. Equal beans
        // are removed together, even if createAd returned null for one of them in this pass.
        pendingAds.removeAll(tryloadList)
        tryloadList.clear()

        // Runs on the main thread from the handler, and the rescheduling chain continues until
        // pendingAds is empty.
        if (pendingAds.isNotEmpty()) {
            scheduleRetryLoad()
        }
    }

    class IdGenerator {
        @Synchronized
        fun nextId(): Int {
            idCounter++
            return idCounter
        }
    }

    /**
     * Holds enough to repeat the AdFactory.createAd call later: the ad type, the platform name
     * ("ADMOB" or "MAX" in this class) and the placement id.
     */
    internal data class DelayLoadBean(val adType: String, val medSource: String, val adid: String)

    /**
     * Installed by showAd for rewarded video. adClose reports success only when code is 0, so a
     * close with any other code is sent as result false. adShowFailed is always false, and all
     * other events are ignored.
     */
    private class RewardVideoCallback : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            LogUtil.d("test", "event:$event,code:$code,msg:$msg")
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardVideoCallback", mapOf(
                            "result" to (code == 0),
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardVideoCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }
            }
        }
    }

    /**
     * Unlike the rewarded callbacks, this one reports adClose as result true whatever code it
     * carries. code and msg pass through unchanged.
     */
    private class InterstitialCallback : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showInterstitialCallback", mapOf(
                            "result" to true,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showInterstitialCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }
            }
        }
    }

    /**
     * Uses the same mapping as InterstitialCallback, on the showOpenCallback channel.
     */
    private class OpenAdCallback : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showOpenCallback", mapOf(
                            "result" to true,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showOpenCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }
            }
        }
    }

    /**
     * Applies the same code == 0 rule on adClose as RewardVideoCallback, on the
     * showRewardInterstitialCallback channel.
     */
    private class RewardInterstitialCallback : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardInterstitialCallback", mapOf(
                            "result" to (code == 0),
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardInterstitialCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg
                        )
                    )
                }
            }
        }
    }

    /**
     * Scene-aware twin of RewardVideoCallback. It holds the adapter rather than a copy of the
     * scene, so each payload carries adapter.scene as it stands when the event fires.
     */
    private class RewardVideoCallbackWithScene(private val adapter: MediationAdapter) : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    // Example: an ad is shown with scene "level3", then another
                    // showAdForScene("shop") that finds an ad runs before this ad closes. The
                    // close payload then reports "shop".
                    CallbackDispatcher.dispatch(
                        "showRewardVideoCallback", mapOf(
                            "result" to (code == 0),
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardVideoCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }
            }
        }
    }

    /**
     * Scene-aware twin of InterstitialCallback: adClose is result true regardless of code, and
     * both events add adapter.scene.
     */
    private class InterstitialCallbackWithScene(private val adapter: MediationAdapter) : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showInterstitialCallback", mapOf(
                            "result" to true,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showInterstitialCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }
            }
        }
    }

    /**
     * Scene-aware twin of OpenAdCallback, reporting on showOpenCallback with adapter.scene added.
     */
    private class OpenCallbackWithScene(private val adapter: MediationAdapter) : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showOpenCallback", mapOf(
                            "result" to true,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showOpenCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }
            }
        }
    }

    /**
     * Scene-aware twin of RewardInterstitialCallback, where adClose succeeds only with code 0 and
     * both events add adapter.scene.
     */
    private class RewardInterstitialCallbackWithScene(private val adapter: MediationAdapter) : BaseAd.AdLoadCallback {
        override fun onAdEvent(event: String, code: Int, msg: String) {
            when (event) {
                "adClose" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardInterstitialCallback", mapOf(
                            "result" to (code == 0),
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }

                "adShowFailed" -> {
                    CallbackDispatcher.dispatch(
                        "showRewardInterstitialCallback", mapOf(
                            "result" to false,
                            "code" to code,
                            "msg" to msg,
                            "scene" to adapter.scene
                        )
                    )
                }
            }
        }
    }
}
