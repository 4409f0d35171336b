// Stand-in for the ThinkingData SDK (TDAnalytics), for runs and tests here: ThinkingData is not
// served. It records every event it is given (name and a copy of its properties) and logs it
// under the tag "ThinkingData".
package cn.thinkingdata.analytics

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object TDAnalytics {
    private const val TAG = "ThinkingData"

    /** Events as (name, properties or null), in order; tests may clear it. */
    @JvmStatic
    val recordedEvents = CopyOnWriteArrayList<Pair<String, JSONObject?>>()

    @JvmStatic
    fun track(eventName: String) {
        Log.d(TAG, "track $eventName")
        recordedEvents.add(eventName to null)
    }

    @JvmStatic
    fun track(eventName: String, properties: JSONObject?) {
        Log.d(TAG, "track $eventName $properties")
        // Nothing is sent; ThinkingData's track queues the event for upload to its server.
        recordedEvents.add(eventName to properties?.let { JSONObject(it.toString()) })
    }
}
