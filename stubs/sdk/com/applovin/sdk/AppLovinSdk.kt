// Stand-in for the AppLovin MAX SDK, for runs and tests here: only the members this project calls.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

interface AppLovinSdkConfiguration

class AppLovinSdk private constructor() {

    /** Start-up completes on the main looper. */
    fun initializeSdk(listener: SdkInitializationListener) {
        Log.d("AppLovin", "initializeSdk")
        // This always succeeds, with an empty configuration and no network work, unlike the MAX
        // SDK.
        Handler(Looper.getMainLooper()).post {
            Log.d("AppLovin", "initialized")
            listener.onSdkInitialized(object : AppLovinSdkConfiguration {})
        }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        private var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk = instance ?: AppLovinSdk().also { instance = it }
    }
}
