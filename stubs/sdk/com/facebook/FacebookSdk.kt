// Stand-in for the Facebook SDK (FacebookSdk), for runs and tests here: Facebook's servers can't
// be reached. It keeps the app id and client token it is given, logs under the tag "Facebook",
// and refuses to start (throws) unless both are set.
package com.facebook

import android.content.Context
import android.util.Log

object FacebookSdk {
    private const val TAG = "Facebook"

    var applicationId: String? = null
        private set
    var clientToken: String? = null
        private set
    private var initialized = false

    @JvmStatic
    fun setApplicationId(applicationId: String) {
        Log.d(TAG, "setApplicationId $applicationId")
        this.applicationId = applicationId
    }

    @JvmStatic
    fun setClientToken(clientToken: String?) {
        Log.d(TAG, "setClientToken ***")
        this.clientToken = clientToken
    }

    @JvmStatic
    fun sdkInitialize(context: Context) {
        // Only the setters count here: unlike the Facebook SDK, no app id or client token is read
        // from the manifest's meta-data.
        if (applicationId.isNullOrBlank() || clientToken.isNullOrBlank()) {
            Log.e(TAG, "sdkInitialize refused: app id and client token are both required")
            throw IllegalStateException("Facebook app id and client token must be set before sdkInitialize")
        }
        initialized = true
        Log.d(TAG, "sdkInitialize appId=$applicationId")
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** For tests: back to not started, nothing set. */
    fun reset() {
        applicationId = null; clientToken = null; initialized = false
        com.facebook.appevents.AppEventsLogger.activatedApps.clear()
    }
}
