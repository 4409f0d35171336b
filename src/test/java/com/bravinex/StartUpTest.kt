package com.bravinex

import admob.ads.AdmobSdk
import analytics.AdjustHelper
import analytics.AnalyticsManager
import analytics.AppsFlyerHelper
import analytics.FacebookHelper
import analytics.TikTokHelper
import android.os.Process
import app.ads2.AppLovinSdkHolder
import app.ipinfo.IpInfoServices
import app.sdk.support.LauncherPrefs
import app.sdk.support.getFirebaseToken
import app.sdk.support.getInstallTime
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.bravinex.firebase.FcmService
import com.facebook.FacebookSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tiktok.TikTokBusinessSdk
import common.LocalStorage
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import testsupport.AppBoot
import testsupport.GameTest
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartUpTest : GameTest() {
    /**
     * Clears every once-per-process flag and SDK double, so the next AppBoot.start initialises
     * each of them again, as a new process would.
     */
    private fun newProcess() {
        AnalyticsManager.initStarted = false
        AdjustHelper.adjustInitialized = false
        AppsFlyerHelper.appsFlyerInitialized = false
        TikTokHelper.tikTokInitialized = false
        FacebookHelper.facebookInitialized = false
        AdmobSdk.isInitialized = false
        AppLovinSdkHolder.isInitialized = false
        Adjust.reset(); AppsFlyerLib.getInstance().reset(); TikTokBusinessSdk.reset(); FacebookSdk.reset()
    }

    @Test
    fun providerSetsUpEverythingAndKeepsTheFirstInstallTimes() {
        // With 0 as the fallback, positive values show the test's own start-up already saved both
        // times.
        val installTime = getInstallTime(0L)
        val firstInstall = LocalStorage.preferences.getLong("first_install_timestamp", 0L)
        assertTrue(installTime > 0 && firstInstall > 0)
        // A later launch, as in a new process: the once-only set-ups start again, no token is kept.
        newProcess()
        // Removing the stored token makes start-up fetch and upload it again.
        LauncherPrefs.prefs.edit().remove("firebaseToken").commit()
        val devices = StandInServer.server.devices
        devices.clear()
        AppBoot.start()
        // The upload is asynchronous, so wait until the server records a token.
        await { devices.values.any { it.token != null } }

        // The second launch keeps the first install times rather than overwriting them.
        assertEquals(installTime, getInstallTime(0L))
        assertEquals(firstInstall, LocalStorage.preferences.getLong("first_install_timestamp", 0L))
        val fcm = FirebaseMessaging.getInstance()
        // The topic ends with the last digit of the install time; for example, 1234567 gives all7.
        assertTrue("all${installTime % 10}" in fcm.topics)
        // The token reached the game server under a sign it accepted.
        assertEquals(fcm.token.result, devices.values.single().token)
        // Start-up grants four consent types.
        assertEquals(4, FirebaseAnalytics.getInstance(app).consent.values.count { it == FirebaseAnalytics.ConsentStatus.GRANTED })
        assertTrue(LayaSdk2.isFirebaseRemoteConfigInit())
        assertEquals("exampleadjust", Adjust.config?.appToken)
        assertEquals("exampleappsflyer", AppsFlyerLib.getInstance().devKey)
        assertTrue(AppsFlyerLib.getInstance().started)
        assertTrue(TikTokBusinessSdk.initialized)
        assertTrue(FacebookSdk.isInitialized())
        // The ad SDKs start along with the rest.
        assertTrue(AdmobSdk.isInitialized && AppLovinSdkHolder.isInitialized)
    }

    @Test
    fun aTokenIsKeptAsSentOnlyOnceTheServerTookIt() {
        val server = StandInServer.server
        val fcm = FirebaseMessaging.getInstance()
        val path = "api/v1/refresh_notification_token"
        // Counts the token uploads the server has received so far.
        val uploads = { server.requests.count { it == path } }
        // The start-up's own upload is done first.
        await { getFirebaseToken().isNotEmpty() }
        LauncherPrefs.prefs.edit().remove("firebaseToken").commit()
        val before = uploads()
        // No token could be fetched: nothing is read or sent.
        fcm.tokenError = IllegalStateException("offline")
        try {
            FcmService.TopicHelper.subscribeTopic(app)
            idle()
        } finally {
            fcm.tokenError = null
        }
        assertEquals(before, uploads())
        // The server refuses it: the next fetch sends it again.
        server.forcedCodes[path] = 1
        try {
            FcmService.TopicHelper.subscribeTopic(app)
            await { uploads() == before + 1 }
            FcmService.TopicHelper.subscribeTopic(app)
            await { uploads() == before + 2 }
        } finally {
            server.forcedCodes.remove(path)
        }
        // Once the server accepts it, the fetched token is stored as the one sent.
        FcmService.TopicHelper.subscribeTopic(app)
        await { getFirebaseToken() == fcm.token.result }
    }

    @Test
    fun autoInitOffAndAMissingSettingLeaveServicesUnstarted() {
        newProcess()
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // Together, auto-init off and the missing Facebook client token leave the event SDKs
        // unstarted, while the ad SDKs start regardless.
        meta.putString("LAYA_EVENT_AUTO_INIT", "false")
        meta.remove("LAYA_FACEBOOK_CLIENT_TOKEN")
        AppBoot.start()
        idle()
        assertNull(Adjust.config)
        assertFalse(AppsFlyerLib.getInstance().started)
        assertNull(TikTokBusinessSdk.config)
        assertFalse(FacebookSdk.isInitialized())
        assertTrue(AdmobSdk.isInitialized && AppLovinSdkHolder.isInitialized)
    }

    @Test
    fun chinaIpEndsTheProcessUnlessTheRemoteFlagIsOff() {
        // Waits for start-up's own IP lookup so its answer is not mixed with the ones below.
        await { IpInfoServices.scope.coroutineContext.job.children.none() }
        System.setProperty("server.country", "CN")
        try {
            // With the remote flag off, start-up only logs that the block is disabled.
            FirebaseRemoteConfig.setServerValues(mapOf("block_china_ip" to false))
            AppBoot.start()
            assertTrue(ShadowLog.getLogsForTag("layaSdk.ChinaIpBlocker").any { it.msg == "China IP block disabled" })

            // Without the flag, a CN answer ends the process and logs an errorExit event, and the
            // game still receives the IP info. The finally block clears the country and the remote
            // values for later tests.
            FirebaseRemoteConfig.setServerValues(emptyMap())
            AppBoot.start()
            await { ShadowProcess.wasKilled(Process.myPid()) }
            assertEquals("CN", call("getIpInfoCallback").getJSONObject("data").getString("country"))
            assertTrue(firebase.any { it.first == "errorExit" })
        } finally {
            System.clearProperty("server.country")
            FirebaseRemoteConfig.reset()
        }
    }
}
