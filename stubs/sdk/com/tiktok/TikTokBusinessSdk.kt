// Stand-in for the TikTok Business SDK (TikTokBusinessSdk), for runs and tests here: TikTok's
// servers can't be reached. It keeps the config and events it is given and logs them under the
// tag "TikTok". initializeSdk answers on the main looper: success() when the config has both the
// app id and the TikTok app id, fail(code, msg) otherwise.
package com.tiktok

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tiktok.appevents.base.TTBaseEvent
import java.util.concurrent.CopyOnWriteArrayList

object TikTokBusinessSdk {
    private const val TAG = "TikTok"

    enum class LogLevel {
        DEBUG
    }

    interface TTInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    class TTConfig(val context: Context, val appSecret: String) {
        var appId: String? = null
            private set
        var ttAppId: String? = null
            private set
        /**
         * debugMode and logLevel show up only in toString; the real SDK uses them for its debug
         * mode and its own logging, while this stub logs under TAG either way.
         */
        var debugMode = false
            private set
        var logLevel: LogLevel? = null
            private set

        fun setAppId(appId: String): TTConfig = apply { this.appId = appId }
        fun setTTAppId(ttAppId: String): TTConfig = apply { this.ttAppId = ttAppId }
        fun openDebugMode(): TTConfig = apply { debugMode = true }
        fun setLogLevel(level: LogLevel): TTConfig = apply { logLevel = level }

        override fun toString() = "TTConfig(appId=$appId, ttAppId=$ttAppId, debug=$debugMode, logLevel=$logLevel)"
    }

    var config: TTConfig? = null
        private set
    var initialized = false
        private set
    val trackedEvents = CopyOnWriteArrayList<TTBaseEvent>()

    @JvmStatic
    fun initializeSdk(ttConfig: TTConfig, callback: TTInitCallback) {
        Log.d(TAG, "initializeSdk $ttConfig")
        val main = Handler(Looper.getMainLooper())
        if (ttConfig.appId.isNullOrBlank() || ttConfig.ttAppId.isNullOrBlank()) {
            Log.e(TAG, "initializeSdk failed: app id or TikTok app id missing")
            main.post { callback.fail(-1, "app id or TikTok app id missing") }
            return
        }
        config = ttConfig
        initialized = true
        main.post { callback.success() }
    }

    @JvmStatic
    fun trackTTEvent(event: TTBaseEvent) {
        Log.d(TAG, "trackTTEvent $event")
        trackedEvents.add(event)
    }

    /** For tests: back to not started, no events. */
    fun reset() {
        config = null; initialized = false; trackedEvents.clear()
    }
}
