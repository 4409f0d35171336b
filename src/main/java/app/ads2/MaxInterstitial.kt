package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * Interstitial slot backed by an AppLovin MAX interstitial. Each load builds a fresh
 * MaxInterstitialAd and reports its lifecycle through listener and reportEvent.
 */
class MaxInterstitial(val adUnitId: String) : BaseAd(adUnitId) {
    var ad: MaxInterstitialAd? = null
    /**
     * Posted after a failed load. It re-enters setMuted with the current ready flag, so a retry
     * keeps whatever readiness was last set.
     */
    private val retryAction = object : Runnable {
        override fun run() {
            setMuted(getReady())
        }
    }

    init {
        setAdType("Interstitial")
        setMedSource("MAX")
    }

    /**
     * Records the ready flag and starts a load only when none is in flight and no ad is ready, so
     * repeated calls do not stack requests.
     */
    override fun setMuted(readyOrNot: Boolean) {
        setReady(readyOrNot)
        if (!getLoading() && !isLoaded()) {
            setLoading(true)
            LogUtil.d("layaSdk", "max interstitial load")
            setLoadTime(System.currentTimeMillis())
            // The previous instance is destroyed here because every load builds a new ad object.
            if (ad != null) {
                ad!!.destroy()
            }
            val newAd = MaxInterstitialAd(adUnitId, AppLovinSdkHolder.sdk, LayaInitProvider.application)
            newAd.setListener(object : MaxAdListener {
                override fun onAdLoaded(ads: MaxAd) {
                    setLoading(false)
                    setRetryCount(0)
                    setRevenue(ads.revenue)
                    setAdSource(if (ads.networkName != null) ads.networkName else "")
                    // Stores the load duration. A load started at 10,000 ms and filled at 12,500
                    // ms stores 2,500 ms.
                    setShowTime(System.currentTimeMillis() - getLoadTime())
                    // Every lifecycle event goes through onError. Events that are not failures
                    // pass code 0 and an empty message.
                    listener?.onError("adFill", 0, "")
                    val data = Bundle()
                    data.putFloat("revenue", getRevenue()?.toFloat() ?: 0f)
                    data.putString("currency", "USD")
                    data.putInt("reload", getRetryCount())
                    data.putLong("loadtime", getShowTime())
                    reportEvent("adFill", data)
                    LogUtil.d("layaSdk", "max interstitial fill")
                }

                override fun onAdLoadFailed(adId: String, error: MaxError) {
                    setLoading(false)
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    // Retry later; the delay grows by one second with each failure
                    handler.removeCallbacks(retryAction)
                    // With retryCount 0, 1 and 2, the retries run after 0 s, 1 s and 2 s, so the
                    // first retry is immediate.
                    handler.postDelayed(retryAction, getRetryCount() * 1000L)
                    setRetryCount(getRetryCount() + 1)
                    listener?.onError("adLoadFailed", error.code, error.message.toString())
                    val data = Bundle()
                    data.putInt("code", error.code)
                    data.putString("msg", error.message)
                    // The count was raised above, so the first failure reports 1.
                    data.putInt("reload", getRetryCount())
                    reportEvent("adLoadFailed", data)
                    LogUtil.e("layaSdk", "max interstitial load failed " + error.code + " " + error.message)
                }

                override fun onAdDisplayed(ads: MaxAd) {
                    listener?.onError("adShow", 0, "")
                    reportEvent("adShow", Bundle())
                    LogUtil.d("layaSdk", "max interstitial show")
                }

                override fun onAdHidden(ads: MaxAd) {
                    if (ad != null) {
                        ad?.destroy()
                        ad = null
                    }
                    // The shown ad was destroyed, so isLoaded is false and setMuted starts the
                    // next load while the slot is still marked ready.
                    if (getReady()) {
                        setMuted(true)
                    }
                    listener?.onError("adClose", 0, "")
                    reportEvent("adClose", Bundle())
                    LogUtil.d("layaSdk", "max interstitial close")
                }

                override fun onAdClicked(ads: MaxAd) {
                    listener?.onError("adClick", 0, "")
                    reportEvent("adClick", Bundle())
                    LogUtil.d("layaSdk", "max interstitial click")
                }

                override fun onAdDisplayFailed(ads: MaxAd, error: MaxError) {
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    if (getReady()) {
                        setMuted(true)
                    }
                    listener?.onError("adShowFailed", error.code, error.message)
                    val data = Bundle()
                    data.putInt("code", error.code)
                    data.putString("msg", error.message)
                    reportEvent("adShowFailed", data)
                    LogUtil.e("layaSdk", "max interstitial show failed")
                }
            })
            newAd.setRevenueListener { ads ->
                setRevenue(ads.revenue)
                setAdSource(if (ads.networkName != null) ads.networkName else "")
                listener?.onError("adRevenue", 0, "")
                val data = Bundle()
                data.putFloat("revenue", getRevenue()?.toFloat() ?: 0f)
                data.putString("currency", "USD")
                // Measured from the start of the load, not from the fill.
                data.putLong("cache_time", System.currentTimeMillis() - getLoadTime())
                reportEvent("adRevenue", data)
                LogUtil.d("layaSdk", "max interstitial rev " + getRevenue())
            }
            newAd.loadAd()
            ad = newAd
            listener?.onError("adLoad", 0, "")
            reportEvent("adLoad", Bundle())
        }
    }

    override fun isLoaded(): Boolean {
        return if (ad != null) ad!!.isReady else false
    }

    override fun onRelease() {
        listener?.onError("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max interstitial req")
        // Showing without a ready ad is reported as adShowFailed with code -999, and showAd is
        // never called.
        if (!isLoaded()) {
            listener?.onError("adShowFailed", 0, "")
            val data = Bundle()
            data.putInt("code", -999)
            data.putString("msg", "no ready")
            reportEvent("adShowFailed", data)
            LogUtil.e("layaSdk", "max interstitial show fail no ready")
            return
        }
        ad?.showAd()
    }

    /**
     * Clearing ad makes isLoaded false, so a later setMuted call loads a new instance.
     */
    override fun destroy() {
        if (ad != null) {
            ad!!.destroy()
            ad = null
        }
    }
}
