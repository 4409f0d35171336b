/*
 * Tests the LayaSdk2 and NativeHelper bridge calls for logging, remote config, player and device
 * ids, VPN detection and signed request fields. Remote values come from the FirebaseRemoteConfig
 * double, which is reset after every test. The config getters answer locally set values until a
 * fetch has reported success. signOf recomputes request signatures independently so they can be
 * compared with what DeviceParams builds.
 */
package com.bravinex

import android.util.Log
import app.ads.RemoteConfigHelper
import app.network.DeviceParams
import app.sdk.support.LauncherPrefs
import app.sdk.support.getFirebaseToken
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import common.LocalStorage
import java.net.NetworkInterface
import java.security.MessageDigest
import org.cocos2dx.javascript.NativeHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.AppBoot
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class LayaSdk2Test : GameTest() {
    @After
    fun forgetRemoteValues() = FirebaseRemoteConfig.reset()

    @Test
    fun logBridgePrintsThroughLogUtilWhenDebugIsOn() {
        LayaSdk2.d("game", "1"); LayaSdk2.e("game", "2"); LayaSdk2.w("game", "3")
        NativeHelper.d("game", "4"); NativeHelper.e("game", "5"); NativeHelper.w("game", "6")
        val d = Log.DEBUG; val e = Log.ERROR; val w = Log.WARN
        assertEquals(
            listOf(d to "1", e to "2", w to "3", d to "4", e to "5", w to "6"),
            ShadowLog.getLogsForTag("game").map { it.type to it.msg },
        )
        // Logcat's limit: a long message prints in pieces of at most 3800 characters.
        LayaSdk2.d("long", "x".repeat(9000))
        // 9000 characters print as 3800 + 3800 + 1400.
        assertEquals(listOf(3800, 3800, 1400), ShadowLog.getLogsForTag("long").map { it.msg.length })
    }

    @Test
    fun remoteValuesCountAfterASuccessfulFetchAndLocalValuesOtherwise() {
        FirebaseRemoteConfig.setServerValues(
            mapOf("title" to "remote", "blank" to " ", "n" to 42, "big" to 3000000000L, "flag" to true)
        )
        // Marks the fetch as not yet succeeded, so this start-up must report success afresh.
        RemoteConfigHelper.fetchSucceeded = false
        LayaSdk2.setConfigString("title", "local")
        LayaSdk2.setConfigString("blank", "local")
        LayaSdk2.setConfigBool("sound", true)
        AppBoot.start()
        // The fetch has not reported success yet: local values answer.
        assertFalse(LayaSdk2.isFirebaseRemoteConfigInit())
        assertEquals("local", LayaSdk2.getConfigString("title", "def"))
        idle()
        assertTrue(LayaSdk2.isFirebaseRemoteConfigInit())
        assertEquals("remote", LayaSdk2.getConfigString("title", "def"))
        // A blank remote value falls back to the local one.
        assertEquals("local", LayaSdk2.getConfigString("blank", "def"))
        // A key with neither a remote nor a local value answers the caller's default.
        assertEquals("def", LayaSdk2.getConfigString("none", "def"))
        assertTrue(LayaSdk2.getConfigBool("sound", false))
        assertEquals("remote", NativeHelper.getFirebaseConfigString("title"))
        assertEquals(42, NativeHelper.getFirebaseConfigLong("n"))
        // The remote value 3000000000 answers 0 from this getter.
        assertEquals(0, LayaSdk2.getFirebaseConfigLong("big"))
        assertTrue(NativeHelper.getFirebaseConfigBool("flag"))

        // A failed fetch never reports success.
        FirebaseRemoteConfig.reset()
        RemoteConfigHelper.fetchSucceeded = false
        // Points the remote-config double at a file that does not exist, so the fetch fails. The
        // property is cleared in finally so later start-ups use the normal source.
        System.setProperty("remote.config", "no-such-remote-config.json")
        try {
            AppBoot.start()
            idle()
        } finally {
            System.clearProperty("remote.config")
        }
        assertFalse(NativeHelper.isFirebaseRemoteConfigInit())
        assertEquals("local", LayaSdk2.getConfigString("title", "def"))
        // Without a successful fetch, the Firebase-only getter answers an empty string rather than
        // the local value.
        assertEquals("", LayaSdk2.getFirebaseConfigString("title"))
    }

    /**
     * Recomputes a sign from every field except sign. The fields are sorted by key, joined as
     * key=value with &, and the secret is appended before taking the MD5 digest as lowercase hex.
     * For example, {b=2, a=1} with secret s hashes "a=1&b=2s".
     */
    private fun signOf(p: Map<String, String>, secret: String): String {
        val query = (p - "sign").toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("MD5").digest((query + secret).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun firstUidIsKeptAndRequestFieldsAreSigned() {
        // The start-up's token upload, which signs with the device id, is done first.
        await { getFirebaseToken().isNotEmpty() }
        // Clears both the cached and the stored device id, so getDid has nothing until local
        // storage supplies one.
        DeviceParams.cachedDeviceId = ""
        LauncherPrefs.prefs.edit().remove("did").commit()
        LayaSdk2.setUid("player-1")
        NativeHelper.setUid("player-2")
        // The first uid is kept; a later call through either bridge does not replace it.
        assertEquals("player-1", NativeHelper.getUid())
        assertEquals("", NativeHelper.getDid())
        LocalStorage.putString("did", "did-9")
        assertEquals("did-9", LayaSdk2.getDid())
        // A VPN shows as a tunnel interface of the host.
        val names = NetworkInterface.getNetworkInterfaces().toList().map { it.name.lowercase() }
        // The expected value is computed from the host's own interfaces, so the check holds
        // whether or not a tunnel is up.
        assertEquals(names.any { Regex("tun|pptp|ppp|vpn|wg|wireguard").containsMatchIn(it) }, LayaSdk2.isOpenVpn())

        LocalStorage.putString("at_campaign", "camp-1")
        LocalStorage.putString("at_adgroup", "group-1")
        // The caller's os overrides the built one, and the blank note is left out of the signed
        // fields.
        val p = DeviceParams.buildSignedParams(params = mapOf("os" to "ios", "note" to " "))
        assertEquals(listOf("player-1", "did-9", "ios", "camp-1", "group-1"),
            listOf(p["uid"], p["did"], p["os"], p["promo_campaign"], p["promo_adgroup"]))
        assertFalse("note" in p)
        // The default secret comes from the app's settings. The sign must match one computed from
        // the returned fields with that secret.
        assertEquals(signOf(p, "example-secret"), p["sign"])
        // A secret passed in is used instead of the configured one.
        val own = DeviceParams.buildSignedParams("s2")
        assertEquals(signOf(own, "s2"), own["sign"])
        // Without the secret setting the sign takes an empty secret; without an application no
        // fields are built at all.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .remove("LAYA_SDK_SECRET_KEY")
        val bare = DeviceParams.buildSignedParams()
        assertEquals(signOf(bare, ""), bare["sign"])
        // Without an application no fields are built. The finally block restores the app and
        // removes the stored did for later tests.
        LayaInitProvider.application = null
        try {
            assertEquals(emptyMap<String, String>(), DeviceParams.buildSignedParams())
        } finally {
            LayaInitProvider.application = app
            LocalStorage.preferences.edit().remove("did").commit()
        }
    }
}
