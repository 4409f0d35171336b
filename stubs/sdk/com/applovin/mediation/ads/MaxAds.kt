// Stand-in for the AppLovin MAX SDK, for runs and tests here: only the members this project calls.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

/**
 * The sdk and context arguments are ignored in this stub, while the MAX SDK ties the ad to them.
 */
class MaxInterstitialAd(adUnitId: String, sdk: AppLovinSdk?, context: Context?) :
    StandInMaxFullScreenAd("interstitial", adUnitId) {
    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }
}

class MaxAppOpenAd(adUnitId: String, sdk: AppLovinSdk?) : StandInMaxFullScreenAd("app-open", adUnitId) {
    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }
}

class MaxRewardedAd private constructor(private val adUnitId: String) : StandInMaxFullScreenAd("rewarded", adUnitId) {
    fun setListener(listener: MaxRewardedAdListener) {
        adListener = listener
    }

    override fun destroy() {
        super.destroy()
        instances.remove(adUnitId)
    }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        /** One instance per ad unit id until it is destroyed. */
        @JvmStatic
        fun getInstance(adUnitId: String, sdk: AppLovinSdk?, context: Context?): MaxRewardedAd =
            instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}
