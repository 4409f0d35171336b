/*
 * Loads one AppLovin MAX banner view and keeps it for onAttachView. loadAd destroys any older view
 * and builds a new one whose listeners send fill, failure and revenue through the shared
 * MaxAdEvents helpers, then starts the load. A failure destroys the view and posts retryAction,
 * which calls loadAd again with the current autoReload.
 */
package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * Banner slot backed by an AppLovin MAX banner view. It loads like MaxInterstitial; onAttachView
 * puts the loaded view into the banner container.
 */
class MaxBanner(val adUnitId: String) : BaseAd(adUnitId) {
    var ad: MaxAdView? = null
    /**
     * Set on fill and cleared only by destroy, so after a fill loadAd returns at its guard until
     * destroy runs.
     */
    private var filled = false

    private val retryAction = Runnable { loadAd(autoReload) }

    init {
        setAdType("Banner")
        setMedSource("MAX")
    }

    override fun loadAd(reload: Boolean) {
        autoReload = reload
        if (!loading && !isLoaded()) {
            loading = true
            LogUtil.d("layaSdk", "max banner load")
            loadTime = System.currentTimeMillis()
            if (ad != null) {
                ad!!.destroy()
            }
            // The !! throws when LayaInitProvider holds no application.
            val newAd = MaxAdView(adUnitId, AppLovinSdkHolder.sdk, LayaInitProvider.application!!)
            newAd.setListener(object : MaxAdViewAdListener {
                override fun onAdLoaded(ads: MaxAd) {
                    // Set before onMaxFill so that isLoaded is already true when the listener
                    // receives adFill.
                    filled = true
                    onMaxFill(ads, "banner")
                }

                override fun onAdLoadFailed(adId: String, error: MaxError) {
                    loading = false
                    // Destroys the held view and nulls the field before the retry is scheduled.
                    if (ad != null) {
                        ad!!.destroy()
                        ad = null
                    }
                    onMaxLoadFailed(error, retryAction, "banner")
                }

                // Display, hide, display failure, expand and collapse are not reported for
                // banners.
                override fun onAdDisplayed(ads: MaxAd) {
                }

                override fun onAdHidden(ads: MaxAd) {
                }

                override fun onAdClicked(ads: MaxAd) {
                    listener?.onAdEvent("adClick", 0, "")
                    reportEvent("adClick", Bundle())
                    LogUtil.d("layaSdk", "max banner click")
                }

                override fun onAdDisplayFailed(ads: MaxAd, error: MaxError) {
                }

                override fun onAdExpanded(ads: MaxAd) {
                }

                override fun onAdCollapsed(ads: MaxAd) {
                }
            })
            newAd.setRevenueListener { ads -> onMaxRevenue(ads, "banner") }
            newAd.loadAd()
            ad = newAd
            listener?.onAdEvent("adLoad", 0, "")
            reportEvent("adLoad", Bundle())
        }
    }

    override fun isLoaded(): Boolean = filled

    override fun onAttachView(container: ViewGroup) = attachBannerView(container, ad, "max banner")

    override fun destroy() {
        // Cancels any pending retry so that it cannot start a new load after destroy.
        handler.removeCallbacks(retryAction)
        if (ad != null) {
            ad!!.destroy()
            ad = null
        }
        filled = false
    }
}
