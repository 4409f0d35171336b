// Stand-in for the AppsFlyer SDK (AppsFlyerLib), for runs and tests here: AppsFlyer's servers
// can't be reached. It keeps what it is given (key, user id, additional data, events, ad revenue,
// uninstall token) and logs it under the tag "AppsFlyer". Conversion data comes only from a test
// (conversionData / conversionError) or from the JSON object in the file named by the system
// property "appsflyer.conversion"; start reports it to the listener on the main looper.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AppsFlyerLib private constructor() {
    var devKey: String? = null
        private set
    var conversionListener: AppsFlyerConversionListener? = null
        private set
    var started = false
        private set
    var debugLog = false
        private set
    var customerUserId: String? = null
        private set
    var additionalData: Map<String, Any?>? = null
        private set
    var uninstallToken: String? = null
        private set
    /** Events as (name, values), in order. */
    val loggedEvents = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    /** Ad revenue as (data, additional parameters), in order. */
    val adRevenues = CopyOnWriteArrayList<Pair<AFAdRevenueData, Map<String, Any?>?>>()
    /** Set by a test: what start reports as conversion data / as a conversion failure. */
    var conversionData: Map<String, Any?>? = null
    var conversionError: String? = null
    private var uid: String? = null

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        Log.d(TAG, "init devKey=$devKey listener=$listener")
        this.devKey = devKey
        conversionListener = listener
        return this
    }

    fun start(context: Context) {
        if (devKey.isNullOrBlank()) {
            Log.w(TAG, "start refused: init was not called with a dev key")
            return
        }
        started = true
        Log.d(TAG, "start customerUserId=$customerUserId additionalData=$additionalData")
        val listener = conversionListener ?: return
        val error = conversionError
        // A map set by a test wins over the file, and either one wins over conversionError. With
        // none of them the listener is never called, while AppsFlyer reports organic data or a
        // failure.
        val data = conversionData ?: System.getProperty("appsflyer.conversion")?.let { readConversionFile(it) }
        val main = Handler(Looper.getMainLooper())
        if (data != null) {
            Log.d(TAG, "conversion data: $data")
            main.post { listener.onConversionDataSuccess(HashMap<String?, Any?>(data)) }
        } else if (error != null) {
            Log.d(TAG, "conversion data failure: $error")
            main.post { listener.onConversionDataFail(error) }
        }
    }

    private fun readConversionFile(path: String): Map<String, Any?> {
        val json = JSONObject(File(path).readText())
        val map = HashMap<String, Any?>()
        for (key in json.keys()) map[key] = json.opt(key).takeIf { it != JSONObject.NULL }
        return map
    }

    fun setDebugLog(enabled: Boolean) {
        Log.d(TAG, "setDebugLog $enabled")
        debugLog = enabled
    }

    fun setCustomerUserId(id: String?) {
        Log.d(TAG, "setCustomerUserId $id")
        customerUserId = id
    }

    fun setAdditionalData(data: Map<String, Any?>?) {
        Log.d(TAG, "setAdditionalData $data")
        additionalData = data?.let { HashMap(it) }
    }

    fun getAppsFlyerUID(context: Context): String? {
        // This id is kept only in memory, so it changes in each process and after reset, while
        // AppsFlyer's id persists across launches.
        val id = uid ?: "${System.currentTimeMillis()}-${UUID.randomUUID().mostSignificantBits.toULong()}"
        uid = id
        return id
    }

    fun logEvent(context: Context?, eventName: String, eventValues: Map<String, Any?>?) {
        Log.d(TAG, "logEvent $eventName $eventValues")
        loggedEvents.add(eventName to eventValues?.let { HashMap(it) })
    }

    fun logAdRevenue(adRevenueData: AFAdRevenueData, additionalParameters: Map<String, Any?>?) {
        Log.d(TAG, "logAdRevenue $adRevenueData $additionalParameters")
        adRevenues.add(adRevenueData to additionalParameters?.let { HashMap(it) })
    }

    fun updateServerUninstallToken(context: Context, token: String) {
        Log.d(TAG, "updateServerUninstallToken $token")
        uninstallToken = token
    }

    /** For tests: back to a fresh install (new uid on next request). */
    fun reset() {
        devKey = null; conversionListener = null; started = false; debugLog = false
        customerUserId = null; additionalData = null; uninstallToken = null; uid = null
        conversionData = null; conversionError = null
        loggedEvents.clear(); adRevenues.clear()
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
