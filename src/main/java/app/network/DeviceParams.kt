/*
 * Resolves a device id and builds signed request parameters for the billing API. loadDeviceId
 * walks a fallback chain and caches the result in cachedDeviceId, which saveDeviceId and
 * buildSignedParams also use. buildSignedParams merges device and attribution fields with caller
 * fields, drops blank values and sorts by key. It then hashes the joined query string plus a
 * secret with MD5 and appends the hash as sign.
 */
package app.network

import android.os.Build
import analytics.AppsFlyerHelper
import app.sdk.support.ConfigReader
import app.sdk.support.LauncherPrefs
import app.sdk.support.getAndroidId
import app.sdk.support.getLanguage
import app.sdk.support.getVersionCode
import app.sdk.support.md5
import common.LocalStorage
import com.bravinex.LayaInitProvider
import java.util.UUID

object DeviceParams {
    /**
     * Empty means unresolved; once non-blank it short-circuits every later lookup.
     */
    var cachedDeviceId = ""

    fun getDeviceId(): String = loadDeviceId(true)

    fun loadDeviceId(storeIfAbsent: Boolean): String {
        if (cachedDeviceId.isNotBlank()) return cachedDeviceId
        cachedDeviceId = LauncherPrefs.prefs?.getString("did", "").orEmpty()
        // With storeIfAbsent false the lookup stops after preferences and may return a blank id.
        if (cachedDeviceId.isNotBlank() || !storeIfAbsent) return cachedDeviceId

        // 持久化兜底：如果 SharedPreferences 里没有，尝试从 LocalStorage 读取
        val localPersisted = LocalStorage.getString("did", "")
        if (localPersisted.isNotBlank()) {
            cachedDeviceId = localPersisted
            return cachedDeviceId
        }

        cachedDeviceId = getAndroidId()
        if (cachedDeviceId.isNotBlank()) return cachedDeviceId

        // Only this random fallback is written to preferences; the LocalStorage and Android id
        // branches just fill the cache.
        cachedDeviceId = UUID.randomUUID().toString()
        LauncherPrefs.putString("did", cachedDeviceId)
        return cachedDeviceId
    }

    fun buildSignedParams(
        secretKey: String = "",
        params: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        // Without an application context nothing is signed and the caller receives an empty map.
        val context = LayaInitProvider.application ?: return emptyMap()

        // A blank secretKey falls back to the configured secret, and to an empty string if that is
        // missing too.
        val secret = secretKey.ifBlank {
            ConfigReader.getString(context, "LAYA_SDK_SECRET_KEY") ?: ""
        }

        val metrics = context.resources.displayMetrics
        val deviceId = loadDeviceId(true)
        val defaultDeviceParams = mapOf(
            "rid" to UUID.randomUUID().toString(),
            "ts" to System.currentTimeMillis().toString(),
            "app" to context.packageName,
            "avc" to getVersionCode().toString(),
            "did" to LocalStorage.getString("did", ""),
            "andid" to getAndroidId(),
            "sw" to (metrics.widthPixels / metrics.density).toInt().toString(),
            "sh" to (metrics.heightPixels / metrics.density).toInt().toString(),
            "lang" to getLanguage(),
            "os" to "android",
            "osv" to Build.VERSION.SDK_INT.toString(),
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "dpi" to metrics.densityDpi.toString(),
            "pvc" to "2",
            "uid" to deviceId,
            "did_type" to LocalStorage.getString("did_type", ""),
            "osvs" to Build.VERSION.RELEASE, // Android 版本号
            "adid" to LocalStorage.getString("distinctId", ""),
            "mmp_id" to AppsFlyerHelper.getMmpid(),
            "mmp_type" to "appsflyer",
            "promo_source" to LocalStorage.getString("at_network", ""),
            "promo_adgroup" to LocalStorage.getString("at_adgroup", ""),
            "promo_campaign" to LocalStorage.getString("at_campaign", ""),
            "promo_creative" to LocalStorage.getString("at_creative", ""),
        )

        // Caller params override defaults that have the same key. Example: {b=2, a=1, c=""}
        // becomes sorted {a=1, b=2}, the query is "a=1&b=2", and sign = lowercase md5("a=1&b=2" +
        // secret); sign itself is never part of the hash.
        val merged = defaultDeviceParams
            .toMutableMap().apply { putAll(params) }
            .filterAndSort()

        val query = merged.buildQueryString()
        val signature = md5("$query$secret").lowercase()

        return merged.toMutableMap().apply {
            put("sign", signature)
        }
    }

    fun saveDeviceId(did: String) {
        // Writes only when preferences hold no id yet, so an id already stored there is never
        // replaced.
        if (LauncherPrefs.prefs?.getString("did", "").orEmpty().isBlank()) {
            cachedDeviceId = did
            LauncherPrefs.putString("did", did)
        }
    }

    private fun Map<String, String>.filterAndSort(): Map<String, String> {
        val sorted = java.util.TreeMap<String, String>()
        for ((key, value) in this) {
            if (value.isNotBlank()) {
                sorted[key] = value
            }
        }
        return sorted
    }

    private fun Map<String, String>.buildQueryString(): String {
        val stringBuilder = StringBuilder()
        for ((key, value) in this) {
            // Every pair gets a leading ampersand; the substring below removes the first one, and
            // an empty map yields an empty string.
            stringBuilder.append("&")
                .append(key)
                .append("=")
                .append(value)
        }
        return if (stringBuilder.isNotEmpty()) {
            stringBuilder.substring(1)
        } else {
            ""
        }
    }
}
