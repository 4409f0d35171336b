// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInFullScreenAd

class RewardedAd private constructor(adUnitId: String) : StandInFullScreenAd("rewarded", adUnitId) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        present(activity, listener)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            startLoad(RewardedAd(adUnitId), callback)
        }
    }
}
