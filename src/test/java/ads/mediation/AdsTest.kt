/*
 * Robolectric tests of the ad layer, driven through the LayaSdk2 and NativeHelper bridges: loading
 * and readiness, showing with scenes, the codes of the show callbacks, retry timing,
 * attribution-based source choice, revenue reporting and banners. Game callbacks are read from
 * calls and call, ThinkingData event names from tdNames, and idle runs queued work, optionally
 * after advancing the clock by the given milliseconds. Tests that change shared static state
 * restore it in finally blocks so that later tests start from the defaults.
 */
package ads.mediation

import admob.ads.AdmobSdk
import ads.banner.BannerView
import analytics.AppsFlyerListener
import android.view.Gravity
import android.widget.FrameLayout
import app.ads.RemoteConfigHelper
import app.ads2.AppLovinSdkHolder
import app.ads2.MaxInterstitial
import app.sdk.support.LauncherPrefs
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.bravinex.LayaSdk2
import com.google.android.gms.ads.StandInFullScreenAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tiktok.TikTokBusinessSdk
import example.ExampleGameActivity
import org.cocos2dx.javascript.NativeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class AdsTest : GameTest() {
    /**
     * Bundles of every methodAdEventCallback with the given eventName, in the order they arrived.
     */
    private fun events(name: String) =
        calls.filter { it.first == "methodAdEventCallback" && it.second.getString("eventName") == name }.map { it.second }

    private fun assertShowResult(type: String, result: Boolean, code: Int) {
        assertEquals(result, call(type).getBoolean("result"))
        assertEquals(code, call(type).getInt("code"))
    }

    @Test
    fun interstitialLoadsShowsWithSceneAndReportsEveryEvent() {
        // Returns a numeric id; the first list holds AdMob units and the second MAX units, the
        // text is the scene, and the flag turns on reloading after a close.
        val id = LayaSdk2.loadInterstitialAd2("[\"a-int\"]", "[]", "lobby", true).toDouble()
        assertFalse(LayaSdk2.isAdReady(id))
        idle()
        assertTrue(LayaSdk2.isAdReady(id))

        LayaSdk2.showInterstitialAd(id, "level1")
        idle()
        assertShowResult("showInterstitialCallback", true, 0)
        assertEquals("level1", call("showInterstitialCallback").getString("scene"))
        val shown = calls.filter { it.first == "methodAdEventCallback" }.map { it.second.getString("eventName") }
        // The second adLoad comes before adClose, so auto-reload starts while the close is being
        // reported, and its adFill arrives last.
        assertEquals(listOf("adLoad", "adFill", "adRequest", "adShow", "adRevenue", "adLoad", "adClose", "adFill"), shown)
        assertEquals("level1", events("adShow").single().getString("scene_alias"))
        assertEquals("a-int", events("adShow").single().getString("ad_id"))
    }

    @Test
    fun appOpenFromTheCocosBridge() {
        // The Cocos bridge passes ids as text, so the returned id is turned into a string for
        // isAdReady and showOpenAd.
        val id = NativeHelper.loadOpenAd("[\"a-open\"]", "[\"m-open\"]", true)
        idle()
        assertTrue(NativeHelper.isAdReady(id.toString()))
        // The counter rises by one per shown ad and wraps at 10, so a 9 becomes 0.
        val impressions = LauncherPrefs.getInt("multiImpression_10")
        NativeHelper.showOpenAd(id.toString())
        idle()
        assertShowResult("showOpenCallback", true, 0)
        assertEquals((impressions + 1) % 10, LauncherPrefs.getInt("multiImpression_10"))
    }

    @Test
    fun maxAppOpenAskedToLoadBeforeTheSdkIsHeldLoadsLater() {
        val id = NativeHelper.loadOpenAd("[]", "[\"m-open\"]", true)
        idle()
        // Destroying the only loaded ad leaves nothing ready, so reloadAd must load again.
        AdManager.adsById[id]!!.loadedAds.single().destroy()
        val sdk = AppLovinSdkHolder.sdk
        // With no AppLovin SDK held, this reload can't create the MAX ad; finally puts the SDK
        // back even if the reload throws.
        AppLovinSdkHolder.sdk = null
        try {
            NativeHelper.reloadAd(id.toString())
            idle()
        } finally {
            AppLovinSdkHolder.sdk = sdk
        }
        NativeHelper.reloadAd(id.toString())
        idle()
        assertTrue(NativeHelper.isAdReady(id.toString()))
    }

    @Test
    fun destroyedAdsStopRetryingTheirFailedLoads() {
        // Empty unit ids on both sources make every load fail, which keeps the retry loop going.
        LayaSdk2.loadRewardVideoAd("[\"\"]", "[\"\"]", true)
        idle()
        // Setting up a new game activity destroys the existing ads.
        Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        // The new activity takes the game callback; the SDK's own channel still gets every event.
        val failures = tdNames().count { it == "adLoadFailed" }
        // Five seconds spans several retry delays, yet no further adLoadFailed may appear.
        idle(5000)
        assertEquals(failures, tdNames().count { it == "adLoadFailed" })
    }

    @Test
    fun rewardedVideoFromMaxReportsTheRewardedClose() {
        val id = NativeHelper.loadRewardVideoAd2("[]", "[\"m-rv\"]", "shop", true)
        idle()
        NativeHelper.showRewardVideoAd(id.toString(), "shop")
        idle()
        assertShowResult("showRewardVideoCallback", true, 0)
        assertEquals("shop", call("showRewardVideoCallback").getString("scene"))
        // With only a MAX unit given, adShow's med_source must name MAX.
        assertEquals("MAX", events("adShow").single().getString("med_source"))
    }

    @Test
    fun rewardedInterstitialFromTheCocosBridge() {
        val id = NativeHelper.loadRewardInterstitialAd2("[\"a-ri\"]", "[]", "bonus", true)
        idle()
        NativeHelper.showRewardInterstitialAd(id.toString(), "bonus")
        idle()
        assertShowResult("showRewardInterstitialCallback", true, 0)
        assertEquals("bonus", call("showRewardInterstitialCallback").getString("scene"))
    }

    @Test
    fun rewardedCloseWithoutTheRewardGivesMinusOne() {
        val id = NativeHelper.loadRewardVideoAd("[\"a-rv\"]", "[]", true).toDouble()
        idle()
        // An ad that isn't watched to the end grants no reward; finally restores the default for
        // later tests.
        StandInFullScreenAd.watchesToEnd = false
        try {
            LayaSdk2.showRewardVideoAd(id)
            idle()
        } finally {
            StandInFullScreenAd.watchesToEnd = true
        }
        assertShowResult("showRewardVideoCallback", false, -1)
    }

    @Test
    fun showWithoutALoadedAdGivesMinusTwo() {
        // Nothing is loaded under this id, so the show is answered at once with code -2, before
        // any idle.
        LayaSdk2.showRewardVideoAd(9999.0, "none")
        assertShowResult("showRewardVideoCallback", false, -2)
        LayaSdk2.showInterstitialAd(9999.0, "none")
        LayaSdk2.showInterstitialAd(9999.0)
        assertEquals(2, calls.count { it.first == "showInterstitialCallback" && it.second.getInt("code") == -2 })

        // Shown before the fill arrives.
        val id = LayaSdk2.loadRewardInterstitialAd2("[\"a-ri\"]", "[]", "s", true).toDouble()
        // The show comes before idle lets the load complete, so nothing is ready yet.
        LayaSdk2.showRewardInterstitialAd(id, "s")
        idle()
        assertShowResult("showRewardInterstitialCallback", false, -2)
    }

    @Test
    fun theLoadedAdWithTheBestRevenueIsShown() {
        // MAX reports its revenue with the fill; AdMob reports none before the paid event.
        val id = LayaSdk2.loadInterstitialAd("[\"a-1\"]", "[\"m-1\"]", true).toDouble()
        idle()
        NativeHelper.showInterstitialAd(id.toString(), "")
        idle()
        // The single adShow's ad_id names the unit that won out of the two that filled.
        assertEquals("m-1", events("adShow").single().getString("ad_id"))
    }

    @Test
    fun anAdIsLoadedAgainAfterCloseOnlyWithAutoLoadOrOnReloadAd() {
        // auto reloads after its close; once stays empty until reloadAd asks for it.
        val auto = NativeHelper.loadInterstitialAd("[]", "[\"m-auto\"]", true)
        val once = NativeHelper.loadInterstitialAd("[]", "[\"m-once\"]", false)
        idle()
        LayaSdk2.showInterstitialAd(auto.toDouble())
        LayaSdk2.showInterstitialAd(once.toDouble())
        idle()
        assertEquals(2, events("adClose").size)
        assertTrue(LayaSdk2.isAdReady(auto.toDouble()))
        assertFalse(LayaSdk2.isAdReady(once.toDouble()))
        NativeHelper.reloadAd(once.toString())
        idle()
        assertTrue(LayaSdk2.isAdReady(once.toDouble()))
    }

    @Test
    fun aFailedLoadIsRetriedAfterOneMoreSecondEachTime() {
        // An empty MAX unit id fails every load and starts the retry loop.
        LayaSdk2.loadInterstitialAd("[]", "[\"\"]", true)
        idle()
        // The first retry is immediate, the next after 1 s, then 2 s.
        assertEquals(listOf(1, 2), events("adLoadFailed").map { it.getInt("reload") })
        // Half a second in, the 1 s retry hasn't fired; at 1 s it has, giving the third failure.
        idle(500)
        assertEquals(2, events("adLoadFailed").size)
        idle(500)
        assertEquals(3, events("adLoadFailed").size)
        // The next delay is 2 s, so there is nothing new after 1 s and the fourth failure comes at
        // 2 s.
        idle(1000)
        assertEquals(3, events("adLoadFailed").size)
        idle(1000)
        assertEquals(4, events("adLoadFailed").size)
    }

    @Test
    fun adsAskedForBeforeTheSdkStartedAreCreatedByTheRetryLoop() {
        // With AdMob not yet initialized the load waits; the retry loop creates the ad within a
        // second of initialize.
        AdmobSdk.isInitialized = false
        val id = LayaSdk2.loadRewardVideoAd("[\"a-late\"]", "[]", true).toDouble()
        idle()
        assertFalse(LayaSdk2.isAdReady(id))
        AdmobSdk.initialize(activity) {}
        idle(1000)
        assertTrue(LayaSdk2.isAdReady(id))
    }

    @Test
    fun attributionChoosesTheAdSource() {
        LayaSdk2.setConfigString("attribution_source_type", "af")
        // Reports a conversion with the given media_source, loads an interstitial with one unit
        // per source, and lists which sources the ad was built from.
        fun sourcesFor(mediaSource: String): List<String> {
            AppsFlyerListener().onConversionDataSuccess(mutableMapOf("media_source" to mediaSource))
            val id = LayaSdk2.loadInterstitialAd("[\"a-at\"]", "[\"m-at\"]", true)
            return AdManager.adsById[id]!!.loadedAds.map { if (it is MaxInterstitial) "MAX" else "ADMOB" }
        }
        try {
            LayaSdk2.setAttributionNetworkAd(true)
            // With the switch on, the AppLovin network's media source keeps only MAX, and any
            // other source keeps only AdMob.
            assertEquals(listOf("MAX"), sourcesFor("applovin"))
            assertEquals(listOf("ADMOB"), sourcesFor("googleadwords_int"))
            LayaSdk2.setAttributionNetworkAd(false)
            // With the switch off, both sources load whatever the attribution says.
            assertEquals(listOf("ADMOB", "MAX"), sourcesFor("applovin"))
            assertEquals(3, tdNames().count { it == "ad_attribution_decision" })
            // The fetched remote values win: the switch, the AppLovin network's name, and the Ls
            // events' switch.
            FirebaseRemoteConfig.setServerValues(mapOf("attribution_network_ad" to true,
                "attribution_network_applovin" to "mintegral", "isOpenLsEvent" to false))
            RemoteConfigHelper.init(app)
            // After the fetch, mintegral counts as the AppLovin network and applovin no longer
            // does.
            assertEquals(listOf("MAX"), sourcesFor("mintegral"))
            assertEquals(listOf("ADMOB"), sourcesFor("applovin"))
            // The count stays at 3 because the fetched isOpenLsEvent false stops the decision
            // events.
            assertEquals(3, tdNames().count { it == "ad_attribution_decision" })
        } finally {
            FirebaseRemoteConfig.reset()
            LayaSdk2.setAttributionNetworkAd(false)
            LayaSdk2.setConfigString("attribution_source_type", "um")
        }
    }

    @Test
    fun adRevenueReachesEveryAnalyticsBackend() {
        // Each backend is measured by how much it grows, so events recorded earlier don't count.
        val adjustBefore = Adjust.trackedAdRevenues.size
        val appsFlyerBefore = AppsFlyerLib.getInstance().adRevenues.size
        val tikTokBefore = TikTokBusinessSdk.trackedEvents.size
        val id = LayaSdk2.loadInterstitialAd("[]", "[\"m-rev\"]", true).toDouble()
        idle()
        LayaSdk2.showInterstitialAd(id)
        idle()

        // The MAX unit's revenue of 0.015 reaches the game's adRevenue event and Adjust under
        // applovin_max_sdk, and adds one record each in AppsFlyer and TikTok.
        assertEquals(0.015, events("adRevenue").single().getDouble("revenue"), 1e-6)
        val logged = firebase.map { it.first }
        assertTrue(logged.toString(), logged.containsAll(listOf("adRevenue", "ad_impression", "ad_impression_010", "totalAdRevenue001")))
        assertEquals(0.015, Adjust.trackedAdRevenues.drop(adjustBefore).single().revenue!!, 1e-9)
        assertEquals("applovin_max_sdk", Adjust.trackedAdRevenues.last().source)
        assertEquals(1, AppsFlyerLib.getInstance().adRevenues.size - appsFlyerBefore)
        assertEquals(1, TikTokBusinessSdk.trackedEvents.size - tikTokBefore)
    }

    @Test
    fun rebindingTheActivityDestroysTheLoadedAds() {
        val id = LayaSdk2.loadInterstitialAd("[\"a-old\"]", "[\"m-old\"]", true)
        idle()
        val adapter = AdManager.adsById[id]!!
        // Setting up a new activity rebinds the SDK, which destroys every ad loaded for the old
        // activity.
        Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        assertTrue(adapter.loadedAds.none { it.isLoaded() })
        assertFalse(LayaSdk2.isAdReady(id.toDouble()))
    }

    @Test
    fun bannerIsShownAtTheBottomRefreshedAndCleared() {
        // The interval arrives as text in seconds and is kept in milliseconds, so 45 becomes
        // 45000.
        NativeHelper.setBannerAutoRefreshInterval("45")
        val interval = AdManager.bannerRefreshInterval
        assertEquals(45_000L, interval)
        NativeHelper.showBannerAd2("[\"a-ban\"]", "[\"m-ban\"]", "home")
        idle()
        val container = AdManager.bannerContainer!!
        assertEquals(activity.window.decorView, container.parent)
        assertEquals(Gravity.BOTTOM, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        val bannerView = container.getChildAt(0) as BannerView
        // The banner view holds only one ad, and adShow and adRevenue both name the MAX unit.
        assertEquals(1, bannerView.childCount)
        assertEquals(listOf("m-ban"), events("adShow").map { it.getString("ad_id") })
        assertEquals("home", events("adShow").single().getString("scene_alias"))
        assertEquals(listOf("m-ban"), events("adRevenue").map { it.getString("ad_id") })

        // Half an interval brings no new show; at the full interval the banner refreshes with a
        // second adShow.
        idle(interval / 2)
        assertEquals(1, events("adShow").size)
        idle(interval / 2)
        assertEquals(2, events("adShow").size)

        NativeHelper.hideBannerAd()
        // After hideBannerAd the container is emptied, and a whole interval brings no refresh.
        idle(interval)
        assertEquals(0, container.childCount)
        assertEquals(2, events("adShow").size)
    }
}
