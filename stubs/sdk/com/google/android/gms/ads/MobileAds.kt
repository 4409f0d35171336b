// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /** Start-up completes on the main looper. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Log.d("AdMob", "initialize")
        // This completes at once with an empty status and no adapter states, unlike the real SDK.
        Handler(Looper.getMainLooper()).post {
            Log.d("AdMob", "initialized")
            listener.onInitializationComplete(object : InitializationStatus {})
        }
    }
}
