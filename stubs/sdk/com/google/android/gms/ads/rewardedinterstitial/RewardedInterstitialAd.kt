// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInFullScreenAd

class RewardedInterstitialAd private constructor(adUnitId: String) : StandInFullScreenAd("rewarded interstitial", adUnitId) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        present(activity, listener)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) {
            startLoad(RewardedInterstitialAd(adUnitId), callback)
        }
    }
}
