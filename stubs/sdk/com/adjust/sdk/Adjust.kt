// Stand-in for the Adjust SDK (Adjust), for runs and tests here: Adjust's servers can't be
// reached. It keeps the config, events and ad revenue it is given and logs them under the tag
// "Adjust". The ADID is generated when the SDK starts (initSdk) and kept; getAdid answers it on
// the main looper once the SDK has started.
package com.adjust.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object Adjust {
    private const val TAG = "Adjust"

    var config: AdjustConfig? = null
        private set
    var adid: String? = null
        private set
    var resumeCount = 0
        private set
    var pauseCount = 0
        private set
    val trackedEvents = CopyOnWriteArrayList<AdjustEvent>()
    val trackedAdRevenues = CopyOnWriteArrayList<AdjustAdRevenue>()
    private val pendingAdidListeners = CopyOnWriteArrayList<OnAdidReadListener>()

    @JvmStatic
    fun initSdk(adjustConfig: AdjustConfig) {
        Log.d(TAG, "initSdk $adjustConfig")
        config = adjustConfig
        // A random 32-hex-digit id made here; Adjust's ADID comes from its servers after the first
        // session.
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "")
        val waiting = pendingAdidListeners.toList()
        pendingAdidListeners.clear()
        waiting.forEach { answerAdid(it) }
    }

    @JvmStatic
    fun getAdid(listener: OnAdidReadListener) {
        if (config == null) {
            Log.d(TAG, "getAdid: waiting for initSdk")
            pendingAdidListeners.add(listener)
        } else {
            answerAdid(listener)
        }
    }

    private fun answerAdid(listener: OnAdidReadListener) {
        val id = adid
        Handler(Looper.getMainLooper()).post { listener.onAdidRead(id) }
    }

    @JvmStatic
    fun onResume() {
        resumeCount++
        Log.d(TAG, "onResume")
    }

    @JvmStatic
    fun onPause() {
        pauseCount++
        Log.d(TAG, "onPause")
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.d(TAG, "trackEvent $event")
        // Only kept and logged; Adjust's trackEvent sends the event to its servers.
        trackedEvents.add(event)
    }

    @JvmStatic
    fun trackAdRevenue(adRevenue: AdjustAdRevenue) {
        Log.d(TAG, "trackAdRevenue $adRevenue")
        trackedAdRevenues.add(adRevenue)
    }

    /** For tests: back to a fresh install (not started, no ADID). */
    fun reset() {
        config = null; adid = null; resumeCount = 0; pauseCount = 0
        trackedEvents.clear(); trackedAdRevenues.clear(); pendingAdidListeners.clear()
    }
}
