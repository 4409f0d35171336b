/*
 * Wraps one AppLovin MAX interstitial slot behind the BaseAd interface. loadAd builds a fresh
 * MaxInterstitialAd, attaches a listener that forwards fill, load failure, show, click, close and
 * revenue to BaseAd helpers, the listener and reportEvent, then starts the load. The ad field and
 * the loading and autoReload flags are shared by loadAd, the SDK callbacks and retryAction. A
 * close or failed show destroys the ad and, while autoReload is set, starts the next load. A
 * failed load clears loading and passes retryAction to onMaxLoadFailed.
 */
package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

class MaxInterstitial(val adUnitId: String) : BaseAd(adUnitId) {
    var ad: MaxInterstitialAd? = null
    /**
     * Posted after a failed load. It re-enters loadAd with the current autoReload flag, so a retry
     * keeps whatever readiness was last set.
     */
    private val retryAction = object : Runnable {
        override fun run() {
            loadAd(autoReload)
        }
    }

    init {
        setAdType("Interstitial")
        setMedSource("MAX")
    }

    /**
     * Records the autoReload flag and starts a load only when none is in flight and no ad is ready, so
     * repeated calls do not stack requests.
     */
    override fun loadAd(reload: Boolean) {
        autoReload = reload
        if (!loading && !isLoaded()) {
            loading = true
            LogUtil.d("layaSdk", "max interstitial load")
            loadTime = System.currentTimeMillis()
            // The old instance is destroyed here, but the field still points to it until ad =
            // newAd runs after the new load has started.
            if (ad != null) {
                ad!!.destroy()
            }
            // The context passed in is the application from LayaInitProvider, so the instance is
            // not tied to any activity.
            val newAd = MaxInterstitialAd(adUnitId, AppLovinSdkHolder.sdk, LayaInitProvider.application)
            newAd.setListener(object : MaxAdListener {
                override fun onAdLoaded(ads: MaxAd) {
                    onMaxFill(ads, "interstitial")
                }

                // loading is cleared before onMaxLoadFailed so that when retryAction later calls
                // loadAd, the !loading guard lets the retry through.
                override fun onAdLoadFailed(adId: String, error: MaxError) {
                    loading = false
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    onMaxLoadFailed(error, retryAction, "interstitial")
                }

                override fun onAdDisplayed(ads: MaxAd) {
                    listener?.onAdEvent("adShow", 0, "")
                    reportEvent("adShow", Bundle())
                    LogUtil.d("layaSdk", "max interstitial show")
                }

                override fun onAdHidden(ads: MaxAd) {
                    if (ad != null) {
                        ad?.destroy()
                        ad = null
                    }
                    // The shown ad was destroyed, so isLoaded is false and loadAd starts the
                    // next load while the slot still has autoReload set.
                    if (autoReload) {
                        loadAd(true)
                    }
                    listener?.onAdEvent("adClose", 0, "")
                    reportEvent("adClose", Bundle())
                    LogUtil.d("layaSdk", "max interstitial close")
                }

                override fun onAdClicked(ads: MaxAd) {
                    listener?.onAdEvent("adClick", 0, "")
                    reportEvent("adClick", Bundle())
                    LogUtil.d("layaSdk", "max interstitial click")
                }

                override fun onAdDisplayFailed(ads: MaxAd, error: MaxError) {
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    // The reload starts before the listener hears adShowFailed, so by the time the
                    // listener is notified a new load may already be under way.
                    if (autoReload) {
                        loadAd(true)
                    }
                    // The SDK error code and message go to the listener and are also copied into
                    // the reported Bundle under "code" and "msg".
                    listener?.onAdEvent("adShowFailed", error.code, error.message)
                    val data = Bundle()
                    data.putInt("code", error.code)
                    data.putString("msg", error.message)
                    reportEvent("adShowFailed", data)
                    LogUtil.e("layaSdk", "max interstitial show failed")
                }
            })
            newAd.setRevenueListener { ads -> onMaxRevenue(ads, "interstitial") }
            newAd.loadAd()
            ad = newAd
            listener?.onAdEvent("adLoad", 0, "")
            reportEvent("adLoad", Bundle())
        }
    }

    /**
     * A new instance that has not filled yet reports isReady false, so during a load this returns
     * false while loading stays true.
     */
    override fun isLoaded(): Boolean {
        return if (ad != null) ad!!.isReady else false
    }

    override fun showAd() {
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max interstitial req")
        // When nothing is ready, the listener gets code 0 while the reported event carries -999
        // and "no ready". No load is started here.
        if (!isLoaded()) {
            listener?.onAdEvent("adShowFailed", 0, "")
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
     * Clearing ad makes isLoaded false, so a later loadAd call loads a new instance.
     */
    override fun destroy() {
        // Removing any queued retryAction from handler first stops a pending retry from building a
        // new ad after the slot has been destroyed.
        handler.removeCallbacks(retryAction)
        if (ad != null) {
            ad!!.destroy()
            ad = null
        }
    }
}
