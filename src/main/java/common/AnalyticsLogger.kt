/*
 * Sends named events to TDAnalytics.track, turning either a JSON string or an Android Bundle into
 * the JSONObject of properties; start only writes a log line.
 */
package common

import android.os.Bundle
import cn.thinkingdata.analytics.TDAnalytics
import com.bravinex.util.LogUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's own event channel ("Ls" events): each event goes to ThinkingData with its parameters
 * as a JSON object.
 */
object AnalyticsLogger {
    fun start() {
        LogUtil.d("layaSdk", "AnalyticsLogger start")
    }

    /** A null, empty or malformed [json] sends no parameters. */
    fun logJsonEvent(name: String, json: String?) {
        val properties = try {
            if (json.isNullOrEmpty()) JSONObject() else JSONObject(json)
        } catch (e: JSONException) {
            LogUtil.e("layaSdk", "eventParam parse error: ${e.message}")
            JSONObject()
        }
        TDAnalytics.track(name, properties)
    }

    @Suppress("DEPRECATION")
    fun logBundleEvent(name: String, bundle: Bundle) {
        val json = JSONObject()
        for (key in bundle.keySet()) {
            // Values are copied through the deprecated untyped Bundle.get, which is why the
            // suppression is there.
            json.put(key, bundle.get(key))
        }
        TDAnalytics.track(name, json)
    }
}
