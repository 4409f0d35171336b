// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/**
 * This holds only micros, while the real AdValue also carries a currency code and a precision
 * type.
 */
class AdValue(val valueMicros: Long)

class AdapterResponseInfo(val adSourceName: String)

class ResponseInfo(adSourceName: String) {
    val responseId: String = java.util.UUID.randomUUID().toString()
    val loadedAdapterResponseInfo: AdapterResponseInfo? = AdapterResponseInfo(adSourceName)
}

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdShowedFullScreenContent() {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
