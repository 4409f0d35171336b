// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
// Not an SDK type: the part the stand-in full-screen ads (interstitial, app-open, rewarded,
// rewarded interstitial) share.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.rewarded.RewardItem

abstract class StandInFullScreenAd(private val kind: String, private val adUnitId: String) {
    val responseInfo = ResponseInfo("AdMob Network")
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onPaidEventListener: OnPaidEventListener? = null
    private var shown = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    /**
     * On the main looper: shown, a paid event, the reward (rewarded ads, when the user watches to
     * the end), then closed. An ad that was already shown fails to show.
     */
    protected fun present(activity: Activity, rewardListener: OnUserEarnedRewardListener?) {
        Log.d("AdMob", "$kind show $adUnitId in ${activity.javaClass.simpleName}")
        // No activity opens: shown, paid, reward and dismissed all fire in one post, while the
        // real SDK dismisses only when the user closes the ad.
        Handler(Looper.getMainLooper()).post {
            val callback = fullScreenContentCallback
            if (shown) {
                Log.d("AdMob", "$kind show failed: ad already shown")
                callback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad has already been shown."))
                return@post
            }
            shown = true
            callback?.onAdShowedFullScreenContent()
            Log.d("AdMob", "$kind paid $PAID_VALUE_MICROS micros USD")
            // Every show pays the same fixed amount, while real paid events vary by impression.
            onPaidEventListener?.onPaidEvent(AdValue(PAID_VALUE_MICROS))
            if (rewardListener != null && watchesToEnd) {
                Log.d("AdMob", "$kind reward earned")
                rewardListener.onUserEarnedReward(object : RewardItem {})
            }
            Log.d("AdMob", "$kind closed")
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        /** What a paid event reports, in micros of USD. */
        const val PAID_VALUE_MICROS = 12_000L

        /** Whether the user watches a rewarded ad to the end (earning the reward) before closing it. */
        @JvmStatic
        var watchesToEnd = true

        /** Fills on the main looper for a non-blank unit id, fails for a blank one. */
        fun <T : StandInFullScreenAd> startLoad(ad: T, callback: AdLoadCallback<T>) {
            Log.d("AdMob", "${ad.kind} load ${ad.adUnitId}")
            // No network request is made: any non-blank unit id fills after one main-looper post.
            Handler(Looper.getMainLooper()).post {
                if (ad.adUnitId.isBlank()) {
                    Log.d("AdMob", "${ad.kind} load failed: no ad unit id")
                    callback.onAdFailedToLoad(LoadAdError(1, "Invalid request: ad unit id is blank"))
                } else {
                    Log.d("AdMob", "${ad.kind} loaded ${ad.adUnitId}")
                    callback.onAdLoaded(ad)
                }
            }
        }
    }
}
