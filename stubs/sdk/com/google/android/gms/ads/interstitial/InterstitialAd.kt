// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInFullScreenAd

class InterstitialAd private constructor(adUnitId: String) : StandInFullScreenAd("interstitial", adUnitId) {
    fun show(activity: Activity) {
        present(activity, null)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            startLoad(InterstitialAd(adUnitId), callback)
        }
    }
}
