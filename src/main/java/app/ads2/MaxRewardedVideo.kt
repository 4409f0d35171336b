/*
 * Loads and shows one AppLovin MAX rewarded ad. Fill, load failure and revenue go through the
 * MaxAdEvents helpers, while show, click, close and show failure are reported here. loadAd
 * replaces any older ad and starts a load, isLoaded asks the ad whether it is ready, and showAd
 * shows it only when it is. After a close or a display failure the ad is dropped and, when
 * autoReload is set, loaded again at once. rewardEarned carries onUserRewarded through to the
 * close report.
 */
package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * Rewarded-video slot backed by an AppLovin MAX rewarded ad. It follows the load, retry and reload
 * cycle of MaxInterstitial; a close without the reward is reported with code -1.
 */
class MaxRewardedVideo(val adUnitId: String) : BaseAd(adUnitId) {
    var ad: MaxRewardedAd? = null
    /**
     * Cleared on each fill and set by onUserRewarded; the close event reads it to choose code 0 or
     * -1.
     */
    var rewardEarned = false

    private val retryAction = Runnable { loadAd(autoReload) }

    init {
        setAdType("Rewarded_Video")
        setMedSource("MAX")
    }

    override fun loadAd(reload: Boolean) {
        autoReload = reload
        if (!loading && !isLoaded()) {
            loading = true
            LogUtil.d("layaSdk", "max rewardVideo load")
            loadTime = System.currentTimeMillis()
            if (ad != null) {
                // The old ad is destroyed before getInstance is asked for the replacement.
                ad!!.destroy()
            }
            val newAd = MaxRewardedAd.getInstance(adUnitId, AppLovinSdkHolder.sdk, LayaInitProvider.application)
            newAd.setListener(object : MaxRewardedAdListener {
                override fun onAdLoaded(ads: MaxAd) {
                    // Resetting here stops a reward from an earlier showing from counting for this
                    // one.
                    rewardEarned = false
                    onMaxFill(ads, "rewardVideo")
                }

                override fun onAdLoadFailed(adId: String, error: MaxError) {
                    loading = false
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    onMaxLoadFailed(error, retryAction, "rewardVideo")
                }

                override fun onAdDisplayed(ads: MaxAd) {
                    listener?.onAdEvent("adShow", 0, "")
                    reportEvent("adShow", Bundle())
                    LogUtil.d("layaSdk", "max rewardVideo show")
                }

                override fun onUserRewarded(ads: MaxAd, reward: MaxReward) {
                    rewardEarned = true
                }

                override fun onAdHidden(ads: MaxAd) {
                    // Dropping the ad makes isLoaded false, and the fill already cleared loading,
                    // so loadAd's guard lets the reload through.
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    if (autoReload) {
                        loadAd(true)
                    }
                    // The reload's adLoad event reaches the listener before this adClose.
                    if (rewardEarned) listener?.onAdEvent("adClose", 0, "")
                    else listener?.onAdEvent("adClose", -1, "reward no complete")
                    reportEvent("adClose", Bundle())
                    LogUtil.d("layaSdk", "max rewardVideo close")
                }

                override fun onAdClicked(ads: MaxAd) {
                    listener?.onAdEvent("adClick", 0, "")
                    reportEvent("adClick", Bundle())
                    LogUtil.d("layaSdk", "max rewardVideo click")
                }

                override fun onAdDisplayFailed(ads: MaxAd, error: MaxError) {
                    // Same drop-and-reload as a close, but the listener receives adShowFailed with
                    // the MAX error instead.
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    if (autoReload) {
                        loadAd(true)
                    }
                    listener?.onAdEvent("adShowFailed", error.code, error.message)
                    val data = Bundle()
                    data.putInt("code", error.code)
                    data.putString("msg", error.message)
                    reportEvent("adShowFailed", data)
                    LogUtil.e("layaSdk", "max rewardVideo show failed")
                }
            })
            newAd.setRevenueListener { ads -> onMaxRevenue(ads, "rewardVideo") }
            newAd.loadAd()
            ad = newAd
            listener?.onAdEvent("adLoad", 0, "")
            reportEvent("adLoad", Bundle())
        }
    }

    override fun isLoaded(): Boolean {
        // No ad, as after a close, a display failure or destroy, means not loaded.
        return if (ad != null) ad!!.isReady else false
    }

    override fun showAd() {
        // adRequest is reported on every call, before readiness is checked.
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max rewardVideo req")
        if (!isLoaded()) {
            // Here the listener receives code 0 and an empty message, while the report carries
            // -999 and "no ready".
            listener?.onAdEvent("adShowFailed", 0, "")
            val data = Bundle()
            data.putInt("code", -999)
            data.putString("msg", "no ready")
            reportEvent("adShowFailed", data)
            LogUtil.e("layaSdk", "max rewardVideo show fail no ready")
            return
        }
        ad?.showAd()
    }

    /**
     * Cancels a pending retry; rewardEarned is left as it is.
     */
    override fun destroy() {
        handler.removeCallbacks(retryAction)
        if (ad != null) {
            ad!!.destroy()
            ad = null
        }
    }
}
