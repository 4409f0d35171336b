/*
 * Robolectric tests of the event layer: logAEvent reaching Adjust, AppsFlyer and ThinkingData, the
 * name and value conversion for Firebase logEvent, revenue and feedback events, and how initAEvent
 * starts Adjust, AppsFlyer and TikTok from manifest metadata. restart clears the started flags and
 * the backends' recorded state and can rewrite metadata, so that initAEvent runs its start-up
 * again with new settings.
 */
package analytics

import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.bravinex.LayaSdk2
import com.tiktok.TikTokBusinessSdk
import common.LocalStorage
import org.cocos2dx.javascript.NativeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : GameTest() {
    private val af get() = AppsFlyerLib.getInstance()

    /** Back to before start-up's init: the next initAEvent starts every service again. */
    private fun restart(settings: Map<String, String> = emptyMap()) {
        // Settings are written into the application's manifest metadata before start-up runs
        // again.
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        settings.forEach { (k, v) -> meta.putString(k, v) }
        AnalyticsManager.initStarted = false
        AdjustHelper.adjustInitialized = false
        AppsFlyerHelper.appsFlyerInitialized = false
        TikTokHelper.tikTokInitialized = false
        Adjust.reset(); af.reset(); TikTokBusinessSdk.reset()
    }

    @Test
    fun logAEventReachesAdjustAppsFlyerAndOwnChannel() {
        val adjust = Adjust.trackedEvents.size
        // The Cocos bridge takes an Adjust token first, while LayaSdk2's two-argument form takes
        // none, so only one Adjust event is added.
        NativeHelper.logAEvent("ev_tok", "login", """{"day":2}""")
        LayaSdk2.logAEvent("open", """{"from":"push"}""")
        assertEquals(adjust + 1, Adjust.trackedEvents.size)
        assertEquals("ev_tok", Adjust.trackedEvents.last().eventToken)
        // Adjust gets the JSON number as text through a double, so 2 becomes "2.0", while
        // AppsFlyer keeps the parsed 2.
        assertEquals("2.0", Adjust.trackedEvents.last().partnerParameters["day"])
        assertEquals(listOf("login" to mapOf("day" to 2), "open" to mapOf("from" to "push")), af.loggedEvents.takeLast(2))
        assertEquals(listOf("login", "open"), tdNames())
        assertEquals(2, TDAnalytics.recordedEvents[0].second!!.getInt("day"))
    }

    @Test
    fun adRevenueIsDroppedAndBadJsonIsSentWithoutParameters() {
        val adjust = Adjust.trackedEvents.size
        val afCount = af.loggedEvents.size
        // adRevenue never reaches Adjust or AppsFlyer, with or without a token.
        LayaSdk2.logAEvent("adRevenue", "{}", "t")
        LayaSdk2.logAEvent("adRevenue", "{}")
        assertEquals(adjust, Adjust.trackedEvents.size)
        assertEquals(afCount, af.loggedEvents.size)
        // Malformed or empty JSON still sends the event, only without parameters.
        LayaSdk2.logAEvent("broken", "{oops", "t")
        LayaSdk2.logAEvent("empty", "", "t2")
        assertEquals(listOf("t", "t2"), Adjust.trackedEvents.drop(adjust).map { it.eventToken })
        assertTrue(Adjust.trackedEvents.last().partnerParameters.isEmpty())
        assertEquals(listOf("broken", "empty"), af.loggedEvents.drop(afCount).map { it.first })
        // ThinkingData gets only these two, so adRevenue is kept out of the own channel too.
        assertEquals(listOf("broken", "empty"), tdNames())
    }

    @Test
    fun logEventGoesToFirebaseSanitisedAndTyped() {
        // The hyphen and the exclamation mark each become an underscore in the Firebase name.
        NativeHelper.logEvent("level-up!", """{"s":"x","n":2,"d":1.5,"b":true}""")
        // Unparseable JSON drops the whole Firebase event, unlike logAEvent.
        LayaSdk2.logEvent("bad", "{oops")
        val (name, b) = firebase.single()
        assertEquals("level_up_", name)
        assertEquals("x", b!!.getString("s"))
        // Integers become longs, decimals become doubles, and true becomes 1L.
        assertEquals(2L, b.getLong("n"))
        assertEquals(1.5, b.getDouble("d"), 0.0)
        assertEquals(1L, b.getLong("b"))
    }

    @Test
    fun adRevenueEventAndFeedbackEvent() {
        LayaSdk2.logAAdRevenueEvent("rev_tok", 1.25, "USD", "order9", "gems")
        val e = Adjust.trackedEvents.last()
        assertEquals(listOf("rev_tok", 1.25, "USD", "order9", "gems"), listOf(e.eventToken, e.revenue, e.currency, e.orderId, e.productId))
        // A false flag logs type dislike with rate and msg, while a true flag logs only type like
        // and ignores rate and message.
        LayaSdk2.gotoFeedback(false, "2", "slow")
        LayaSdk2.gotoFeedback(true, "5", "ignored")
        assertEquals(listOf("feedback", "feedback"), firebase.map { it.first })
        assertEquals("dislike 2 slow", firebase[0].second!!.run { "${getString("type")} ${getString("rate")} ${getString("msg")}" })
        assertEquals(setOf("type"), firebase[1].second!!.keySet())
        assertEquals("like", TDAnalytics.recordedEvents.last().second!!.getString("type"))
    }

    @Test
    fun initAEventStartsServicesWithCachedIdentityAndAttribution() {
        restart()
        LocalStorage.putString("did", "D1")
        LocalStorage.putString("at_network", "organic")
        // Identity and extra data set before initAEvent are applied when AppsFlyer starts, with
        // the cached did added.
        LayaSdk2.SetAfDistinctId("user-7")
        LayaSdk2.setAfAdditionalData(hashMapOf("tier" to "gold"))
        af.conversionData = mapOf("media_source" to "tiktok_int")
        NativeHelper.initAEvent()
        // Without a LAYA_SDK_IS_DEBUG override, the services start in sandbox with verbose logging
        // and the AppsFlyer debug log on.
        assertEquals("sandbox", Adjust.config!!.environment)
        assertEquals(LogLevel.VERBOSE, Adjust.config!!.logLevel)
        assertTrue(af.started && af.debugLog)
        assertEquals("user-7", af.customerUserId)
        assertEquals(listOf("gold", "D1"), listOf(af.additionalData!!["tier"], af.additionalData!!["did"]))
        // Once conversion data arrives, its media source is cached as at_network_af and compared
        // with the cached at_network in attributionCompare.
        idle()
        assertEquals("tiktok_int", LocalStorage.getString("at_network_af", ""))
        val cmp = firebase.last { it.first == "attributionCompare" }.second!!
        assertEquals("tiktok_int organic", "${cmp.getString("af_promo_source")} ${cmp.getString("um_promo_source")}")
        LayaSdk2.updateAfCustomData()
        assertEquals("D1", af.additionalData!!["did"])
        LayaSdk2.setAfAdditionalData(hashMapOf("tier" to "vip"))
        // updateAfCustomData puts did back, but setAfAdditionalData replaces the whole map, which
        // drops did.
        assertEquals(mapOf("tier" to "vip"), af.additionalData)
    }

    @Test
    fun debugFlagOffStartsServicesInProduction() {
        // A false debug flag starts every service in production mode, with no Adjust log level.
        restart(mapOf("LAYA_SDK_IS_DEBUG" to "false"))
        LayaSdk2.initAEvent()
        assertEquals("production", Adjust.config!!.environment)
        assertNull(Adjust.config!!.logLevel)
        assertFalse(af.debugLog)
        assertFalse(TikTokBusinessSdk.config!!.debugMode)
    }

    @Test
    fun tikTokGetsEventsOnlyAfterItReportedStarted() {
        // An empty TikTok secret leaves TikTok unconfigured.
        restart(mapOf("LAYA_TIKTOK_APP_SECRET" to ""))
        LayaSdk2.initAEvent()
        assertNull(TikTokBusinessSdk.config)
        restart(mapOf("LAYA_TIKTOK_APP_SECRET" to "exampletiktok"))
        LayaSdk2.initAEvent()
        // Events sent before TikTok reports started are dropped, not queued, so this first
        // purchase never appears.
        TikTokHelper.reportPurchase(0.99, "USD", "o1", "coins")
        assertTrue(TikTokBusinessSdk.trackedEvents.isEmpty())
        idle()
        assertTrue(TikTokHelper.tikTokInitialized)
        TikTokHelper.reportPurchase(0.99, "USD", "o1", "coins")
        TikTokHelper.reportTikTokAdRevenue(0.5, "INTERSTITIAL", "admob", "ADMOB", "unit", "lvl")
        assertEquals(listOf("Purchase", "AdRevenue"), TikTokBusinessSdk.trackedEvents.map { it.eventName })
    }
}
