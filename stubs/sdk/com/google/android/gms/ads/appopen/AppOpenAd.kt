// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInFullScreenAd

class AppOpenAd private constructor(adUnitId: String) : StandInFullScreenAd("app-open", adUnitId) {
    fun show(activity: Activity) {
        present(activity, null)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            startLoad(AppOpenAd(adUnitId), callback)
        }
    }

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()
}
