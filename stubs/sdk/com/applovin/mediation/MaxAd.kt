// Stand-in for the AppLovin MAX SDK, for runs and tests here: only the members this project calls.
package com.applovin.mediation

/** revenue is in USD. */
class MaxAd(val revenue: Double, val networkName: String)

/**
 * A plain class here, as is MaxAd; in AppLovin MAX both are interfaces.
 */
class MaxError(val code: Int, val message: String)

interface MaxReward

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError)

    fun onAdDisplayed(ad: MaxAd)

    fun onAdHidden(ad: MaxAd)

    fun onAdClicked(ad: MaxAd)

    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)

    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
