// Stand-in for Firebase Analytics, for runs and tests here: its servers can't be had. It keeps the
// events and the consent it is given, and logs them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    /** Stand-in only: every logged event, name and parameters, in order. */
    val events: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()

    /** Stand-in only: the consent given so far. */
    val consent: MutableMap<ConsentType, ConsentStatus> = ConcurrentHashMap()

    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        // Firebase checks event names and uploads events; this stub checks nothing, and only logs
        // the event and keeps a copy of its parameters.
        Log.d(TAG, "logEvent $name ${params?.keySet()?.associateWith { params.get(it) }}")
        events.add(name to params?.let { Bundle(it) })
    }

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        Log.d(TAG, "setConsent $consentSettings")
        consent.putAll(consentSettings)
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
