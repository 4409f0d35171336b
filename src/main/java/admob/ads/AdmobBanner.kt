/*
 * Loads one AdMob banner AdView, reports its load, fill, failure, click and paid events to the
 * listener and through reportEvent, and keeps the view so it can be attached. loadAd builds the
 * view, wires the callbacks and starts the request. A failure destroys the view and posts
 * reloadTask, which calls loadAd again. filled and loading, together with BaseAd's failureCount,
 * are the state that the callbacks share.
 */
package admob.ads

import ads.mediation.BaseAd
import android.os.Bundle
import android.view.ViewGroup
import app.sdk.support.AdjustLifecycleTracker
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * One AdMob banner view. It loads like AdmobInterstitial; onAttachView puts the loaded view into
 * the banner container.
 */
class AdmobBanner(adId: String) : BaseAd(adId) {

    private var adView: AdView? = null
    /**
     * Set on fill and cleared only by destroy, so after a fill loadAd returns at its guard until
     * destroy runs.
     */
    private var filled = false

    init {
        adType = "Banner"
        medSource = "ADMOB"
    }

    override fun isLoaded(): Boolean = filled

    override fun loadAd(reload: Boolean) {
        autoReload = reload
        // The guard keeps one request in flight and skips loading while a banner is held.
        if (loading || isLoaded()) return
        loading = true
        LogUtil.d("layaSdk", "admob banner load")

        // Debuggable builds always request the fixed test unit instead of adId.
        val id = if (isDebuggable) "ca-app-pub-3940256099942544/6300978111" else adId

        loadTime = System.currentTimeMillis()
        // Falls back to the application when no activity is tracked; the !! throws if neither is
        // set.
        val view = AdView(AdjustLifecycleTracker.currentActivity ?: LayaInitProvider.application!!)
        view.adUnitId = id
        view.adSize = AdSize.BANNER
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                loading = false
                filled = true
                // A fill resets the failure count, so the next failure retries at once.
                failureCount = 0
                adSource = view.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
                // extract always returns null, so revenue keeps its earlier value here.
                AdInfoExtractor.extract(view)?.let { revenue = it.valueMicros / 1_000_000.0 }
                loadDuration = System.currentTimeMillis() - loadTime
                listener?.onAdEvent("adFill", 0, "")
                val bundle = Bundle().apply {
                    putFloat("revenue", (revenue ?: 0.0).toFloat())
                    putString("currency", "USD")
                    putInt("reload", failureCount)
                    putLong("loadtime", loadDuration)
                }
                reportEvent("adFill", bundle)
                LogUtil.d("layaSdk", "admob banner fill")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                loading = false
                view.destroy()
                adView = null
                handler.removeCallbacks(reloadTask)
                // The delay uses the count before the increment, so failures 1, 2 and 3 retry
                // after 0 s, 1 s and 2 s; removeCallbacks keeps only one retry pending.
                handler.postDelayed(reloadTask, 1000L * failureCount++)

                listener?.onAdEvent("adLoadFailed", error.code, error.message ?: "")
                val bundle = Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                    // Read after the increment, so the first failure reports 1.
                    putInt("reload", failureCount)
                }
                reportEvent("adLoadFailed", bundle)
                LogUtil.e("layaSdk", "admob banner load failed ${error.code} ${error.message}")
            }

            override fun onAdClicked() {
                listener?.onAdEvent("adClick", 0, "")
                reportEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob banner click")
            }
        }
        view.setOnPaidEventListener { adValue ->
            reportAdRevenue(adValue)
        }
        adView = view
        view.loadAd(AdRequest.Builder().build())
        listener?.onAdEvent("adLoad", 0, "")
        reportEvent("adLoad", Bundle())
    }

    override fun onAttachView(container: ViewGroup) = attachBannerView(container, adView, "admob banner")

    private fun reportAdRevenue(adValue: AdValue) {
        // valueMicros is in millionths of the currency unit, so 250,000 gives 0.25.
        revenue = adValue.valueMicros / 1_000_000.0
        listener?.onAdEvent("adRevenue", 0, "")
        val bundle = Bundle().apply {
            putFloat("revenue", (revenue ?: 0.0).toFloat())
            putString("currency", "USD")
            putLong("cache_time", System.currentTimeMillis() - loadTime)
            // Falls back to "0" when no view or response info is held.
            putString("resp_id", adView?.responseInfo?.responseId ?: "0")
        }
        reportEvent("adRevenue", bundle)
        LogUtil.d("layaSdk", "admob banner rev $revenue")
    }

    override fun destroy() {
        adView?.destroy()
        handler.removeCallbacks(reloadTask)
        adView = null
        filled = false
    }

    /**
     * Reads autoReload when it runs, so a later loadAd call changes what the retry passes.
     */
    private val reloadTask = Runnable {
        loadAd(autoReload)
    }
}
