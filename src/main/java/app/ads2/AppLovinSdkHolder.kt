/*
 * Stores the AppLovin instance before starting it, so sdk is set at once, while isInitialized
 * turns true only in the completion callback, just before the caller's callback runs.
 */
package app.ads2

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.bravinex.util.LogUtil

/**
 * Holds the AppLovin SDK instance the MAX ads are built with. AdFactory creates MAX ads only once
 * isInitialized is true.
 */
object AppLovinSdkHolder {

    var sdk: AppLovinSdk? = null

    var isInitialized: Boolean = false

    fun initialize(context: Context, callback: () -> Unit) {
        val instance = AppLovinSdk.getInstance(context)
        sdk = instance
        instance.initializeSdk {
            isInitialized = true
            LogUtil.d("layaSdk", "max init complete")
            callback()
        }
    }
}
