package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.bravinex.util.LogUtil

/**
 * App-open slot backed by an AppLovin MAX app-open ad. It follows the same load, retry and reload
 * cycle as the interstitial slot.
 */
class MaxAppOpen(val adUnitId: String) : BaseAd(adUnitId) {
    var ad: MaxAppOpenAd? = null
    /**
     * Runs after a failed load has waited its delay and calls loadAd again with the last autoReload
     * flag.
     */
    private val retryAction = object : Runnable {
        override fun run() {
            loadAd(autoReload)
        }
    }

    init {
        setAdType("Open")
        setMedSource("MAX")
    }

    /**
     * Sets the autoReload flag, then loads only if idle and nothing is ready. loadTime is taken before
     * the SDK check.
     */
    override fun loadAd(reload: Boolean) {
        autoReload = reload
        if (!loading && !isLoaded()) {
            loading = true
            LogUtil.d("layaSdk", "max open load")
            loadTime = System.currentTimeMillis()
            if (ad != null) {
                ad!!.destroy()
            }
            // Only load once the AppLovin SDK is available
            val sdk = AppLovinSdkHolder.sdk
            if (sdk != null) {
                // ad is assigned before the listeners are attached, so the callbacks below act on
                // this instance.
                ad = MaxAppOpenAd(adUnitId, sdk)
                ad?.setListener(object : MaxAdListener {
                    override fun onAdLoaded(ads: MaxAd) {
                        onMaxFill(ads, "open")
                    }

                    override fun onAdLoadFailed(adId: String, error: MaxError) {
                        loading = false
                        if (ad != null) {
                            ad!!.destroy()
                            ad = null
                        }
                        onMaxLoadFailed(error, retryAction, "open")
                    }

                    override fun onAdDisplayed(ads: MaxAd) {
                        listener?.onAdEvent("adShow", 0, "")
                        reportEvent("adShow", Bundle())
                        LogUtil.d("layaSdk", "max open show")
                    }

                    override fun onAdHidden(ads: MaxAd) {
                        if (ad != null) {
                            ad!!.destroy()
                            ad = null
                        }
                        // After a close, the destroyed ad leaves isLoaded false, so a slot still
                        // set to autoReload preloads its next ad here.
                        if (autoReload) {
                            loadAd(true)
                        }
                        listener?.onAdEvent("adClose", 0, "")
                        reportEvent("adClose", Bundle())
                        LogUtil.d("layaSdk", "max open close")
                    }

                    override fun onAdClicked(ads: MaxAd) {
                        listener?.onAdEvent("adClick", 0, "")
                        reportEvent("adClick", Bundle())
                        LogUtil.d("layaSdk", "max open click")
                    }

                    override fun onAdDisplayFailed(ads: MaxAd, error: MaxError) {
                        if (ad != null) {
                            ad!!.destroy()
                            ad = null
                        }
                        // A failed show also discards the ad and reloads when the slot has autoReload set,
                        // so the same instance is never shown again.
                        if (autoReload) {
                            loadAd(true)
                        }
                        listener?.onAdEvent("adShowFailed", error.code, error.message)
                        val data = Bundle()
                        data.putInt("code", error.code)
                        data.putString("msg", error.message)
                        reportEvent("adShowFailed", data)
                        LogUtil.e("layaSdk", "max open show failed")
                    }
                })
                ad?.setRevenueListener { ads -> onMaxRevenue(ads, "open") }
                ad?.loadAd()
                listener?.onAdEvent("adLoad", 0, "")
                reportEvent("adLoad", Bundle())
            } else {
                loading = false
            }
        }
    }

    override fun isLoaded(): Boolean {
        return if (ad != null) ad!!.isReady else false
    }

    override fun showAd() {
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max open req")
        // Code -999 marks a show request made while no ad is ready. In that case showAd is not
        // called.
        if (!isLoaded()) {
            listener?.onAdEvent("adShowFailed", 0, "")
            val data = Bundle()
            data.putInt("code", -999)
            data.putString("msg", "no ready")
            reportEvent("adShowFailed", data)
            LogUtil.e("layaSdk", "max open show fail no ready")
            return
        }
        ad?.showAd()
    }

    /**
     * Leaves ad null so that isLoaded reports false and the next loadAd call builds a new
     * instance.
     */
    override fun destroy() {
        handler.removeCallbacks(retryAction)
        if (ad != null) {
            ad!!.destroy()
            ad = null
        }
    }
}
