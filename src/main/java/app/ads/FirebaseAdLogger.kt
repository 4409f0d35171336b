/*
 * Sends ad revenue events to Firebase Analytics through a shared analytics instance that callers
 * must assign first. While it is null, logEvent drops events silently and logEventJson logs an
 * error. logEventJson turns a JSON object into a Bundle, while the revenue helpers build Bundles
 * directly with USD as the currency. logTotalAdRevenue and logMultiImpression keep running values
 * in LauncherPrefs for each threshold, so their milestones span calls, and each threshold fires
 * and then resets its own counter. logImpressionThresholds keeps no state and judges a single
 * revenue value.
 */
package app.ads

import android.os.Bundle
import app.sdk.support.LauncherPrefs
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.bravinex.util.LogUtil
import java.util.Locale
import org.json.JSONObject

/**
 * Firebase Analytics logging helpers for ad revenue.
 */
object FirebaseAdLogger {
    /**
     * Null until a caller sets it, and every logging path checks it first, so any event sent
     * before assignment is lost.
     */
    var analytics: FirebaseAnalytics? = null

    fun logEvent(name: String, bundle: Bundle) {
        analytics?.logEvent(name, bundle)
    }

    /**
     * Logs a custom event with JSON string parameters to Firebase.
     */
    fun logEventJson(name: String, paramsJson: String) {
        LogUtil.d("layaSdk", "Firebase logEvent raw = $name  param = $paramsJson")
        if (analytics == null) {
            LogUtil.e("layaSdk", "Firebase not initialized")
            return
        }
        try {
            // A malformed paramsJson string throws here. The error is only logged and no event is sent.
            val params = JSONObject(paramsJson)
            val bundle = Bundle()
            // Int and Long are stored as Long, Float and Double as Double, and Boolean as 1 or 0
            // as Long. Anything else, including nested objects, arrays and JSONObject.NULL, is
            // stored as its toString text.
            for (key in params.keys()) {
                val value = params.get(key)
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putLong(key, value.toLong())
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                    is Float -> bundle.putDouble(key, value.toDouble())
                    else -> bundle.putString(key, value.toString())
                }
            }
            // Any character other than an ASCII letter, digit or underscore becomes an underscore,
            // and the result is cut to 40 characters, so "level-up.v2" becomes "level_up_v2".
            val safeName = name.replace("[^a-zA-Z0-9_]".toRegex(), "_").take(40)
            LogUtil.d("layaSdk", "Firebase safeName = $safeName")
            LogUtil.d("layaSdk", "Firebase bundle = ${bundleToString(bundle)}")
            analytics?.logEvent(safeName, bundle)
            LogUtil.d("layaSdk", "Firebase logEvent called success")
        } catch (e: Exception) {
            LogUtil.e("layaSdk", "Firebase logEvent Error: ${e.message}")
        }
    }

    /**
     * Logs ad_impression event to Firebase.
     */
    fun logAdImpression(revenue: Double) {
        val bundle = bundleOf(
            "revenue" to revenue,
            "value" to revenue,
            "currency" to "USD"
        )
        logEvent("ad_impression", bundle)
    }

    /**
     * Logs totalAdRevenue milestones to Firebase.
     */
    fun logTotalAdRevenue(revenue: Double) {
        // Each threshold i is counted in hundredths of a dollar and keeps its own stored total.
        // For i=5 the key is totalAdRevenue005, and once the total reaches 0.05, both events fire
        // with that total and it resets to zero.
        for (i in listOf(100, 50, 30, 20, 15, 10, 5, 1)) {
            val key = String.format(Locale.ENGLISH, "totalAdRevenue%03d", i)
            val key2 = String.format(Locale.ENGLISH, "adRev%03d", i)
            var total = LauncherPrefs.getFloat(key)
            total += revenue.toFloat()
            if (total >= i * 0.01f) {
                logEvent(key, bundleOf("revenue" to total, "value" to total, "currency" to "USD"))
                logEvent(key2, bundleOf("revenue" to total, "value" to total, "currency" to "USD"))
                total = 0f
            }
            LauncherPrefs.putFloat(key, total)
        }
    }

    /**
     * Logs multi-impression milestones to Firebase.
     */
    fun logMultiImpression(revenue: Double, adFormat: String) {
        // Only these four formats are counted, and every other format is ignored.
        if (adFormat == "Rewarded_Interstitial" ||
            adFormat == "Open" ||
            adFormat == "Interstitial" ||
            adFormat == "Rewarded_Video") {
            // For each n, a stored count and revenue sum grow with every counted impression. With
            // n=3, the third impression sends multi_impression_3 with the summed revenue, and then
            // both values reset.
            for (n in listOf(3, 4, 5, 6, 7, 8, 9, 10)) {
                val key1 = "multiImpression_$n"
                val key2 = "multiImpressionRev_$n"
                var count = LauncherPrefs.getInt(key1)
                var rev = LauncherPrefs.getFloat(key2)
                count += 1
                rev += revenue.toFloat()
                if (count >= n) {
                    val bundle = bundleOf(
                        "value" to rev,
                        "currency" to "USD"
                    )
                    logEvent("multi_impression_$n", bundle)
                    count = 0
                    rev = 0f
                }
                LauncherPrefs.putInt(count, key1)
                LauncherPrefs.putFloat(key2, rev)
            }
        }
    }

    /**
     * Logs revenue milestone impression events.
     */
    fun logImpressionThresholds(revenue: Double) {
        val bundle = bundleOf(
            "revenue" to revenue,
            "value" to revenue,
            "currency" to "USD"
        )
        // Fires an event for every threshold the revenue reaches
        for (i in listOf(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100, 50, 30, 20, 10, 5)) {
            // Thresholds are i thousandths of a dollar. A revenue of 0.06 reaches 50, 30, 20, 10
            // and 5, sending five events that share one bundle. %03d pads 5 to ad_impression_005,
            // while 1000 keeps four digits.
            val key = String.format(Locale.ENGLISH, "ad_impression_%03d", i)
            val value = i * 0.001
            if (revenue >= value) {
                logEvent(key, bundle)
            }
        }
    }

    /**
     * Builds a key=value text for debug logs. Every pair, including the last, is followed by a
     * comma and a space.
     */
    fun bundleToString(bundle: Bundle): String {
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            sb.append(key).append("=").append(bundle[key]).append(", ")
        }
        return sb.toString()
    }
}
