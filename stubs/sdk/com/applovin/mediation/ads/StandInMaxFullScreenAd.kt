// Stand-in for the AppLovin MAX SDK, for runs and tests here: only the members this project calls.
// Not an SDK type: the part the stand-in full-screen ads (interstitial, app-open, rewarded) share.
package com.applovin.mediation.ads

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

abstract class StandInMaxFullScreenAd(private val kind: String, private val adUnitId: String) {
    private val main = Handler(Looper.getMainLooper())
    protected var adListener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null
    private var destroyed = false

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    /** Fills on the main looper for a non-blank unit id, fails for a blank one. */
    fun loadAd() {
        Log.d("AppLovin", "$kind load $adUnitId")
        // Unlike the MAX SDK, no network request is made: any non-blank unit id fills after one
        // main-looper post.
        main.post {
            val listener = adListener
            if (destroyed || listener == null) return@post
            if (adUnitId.isBlank()) {
                Log.d("AppLovin", "$kind load failed: no ad unit id")
                listener.onAdLoadFailed(adUnitId, MaxError(-1, "Invalid ad unit id"))
                return@post
            }
            val ad = MaxAd(REVENUE_USD, "AppLovin")
            loadedAd = ad
            Log.d("AppLovin", "$kind loaded $adUnitId")
            listener.onAdLoaded(ad)
        }
    }

    val isReady: Boolean
        get() = loadedAd != null && !destroyed

    /**
     * On the main looper: displayed, revenue paid, the reward (rewarded ads), then hidden. Without
     * a loaded ad it reports a display failure.
     */
    fun showAd() {
        Log.d("AppLovin", "$kind show $adUnitId")
        val ad = loadedAd
        loadedAd = null
        // No full-screen UI appears: every callback runs in one post, while the MAX SDK reports
        // hidden only when the user closes the ad.
        main.post {
            val listener = adListener ?: return@post
            if (ad == null || destroyed) {
                Log.d("AppLovin", "$kind display failed: no ad ready")
                listener.onAdDisplayFailed(MaxAd(0.0, ""), MaxError(-23, "Ad not ready"))
                return@post
            }
            listener.onAdDisplayed(ad)
            Log.d("AppLovin", "$kind revenue ${ad.revenue} USD")
            revenueListener?.onAdRevenuePaid(ad)
            if (listener is MaxRewardedAdListener) {
                Log.d("AppLovin", "$kind user rewarded")
                listener.onUserRewarded(ad, object : MaxReward {})
            }
            Log.d("AppLovin", "$kind hidden")
            listener.onAdHidden(ad)
        }
    }

    open fun destroy() {
        Log.d("AppLovin", "$kind destroy $adUnitId")
        destroyed = true
    }

    companion object {
        /** What an ad reports as its revenue, in USD. */
        const val REVENUE_USD = 0.015
    }
}
