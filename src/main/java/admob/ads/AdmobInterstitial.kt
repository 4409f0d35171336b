/*
 * Wraps one AdMob interstitial ad behind the BaseAd contract, with interstitialAd and loading as
 * the only ad state. loadAd issues a request; the load callback either stores the ad, clears
 * failureCount and reports fill with timing and revenue, or posts reloadTask after a delay that
 * grows with each failure. showAd reports the request, then sets full-screen and paid-event
 * callbacks and shows on the current activity. Dismissal or a failed show clears the ad and, if
 * autoReload is set, starts the next load; destroy clears the ad and removes any queued retry.
 */
package admob.ads

import ads.mediation.BaseAd
import android.content.ContextWrapper
import android.os.Bundle
import app.sdk.support.AdjustLifecycleTracker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * Loads and shows one AdMob interstitial at a time; every lifecycle event, not only failures, goes
 * through listener.onAdEvent with code 0 unless the SDK supplies one.
 */
class AdmobInterstitial(adId: String) : BaseAd(adId) {

    /**
     * Non-null only between a successful load and the next dismiss, show failure or destroy;
     * isLoaded depends on this alone.
     */
    private var interstitialAd: InterstitialAd? = null

    init {
        adType = "Interstitial"
        medSource = "ADMOB"
    }

    override fun isLoaded(): Boolean = interstitialAd != null

    /**
     * Starts a load; reload is kept in autoReload and decides whether the ad is reloaded after it
     * closes or fails to show.
     */
    override fun loadAd(reload: Boolean) {
        // Stored before the early return, so even a skipped call updates the reload-after-close
        // setting.
        autoReload = reload
        if (loading || isLoaded()) return
        loading = true
        LogUtil.d("layaSdk", "admob interstitial load")

        // Debuggable builds use a fixed unit id instead of adId.
        val id = if (isDebuggable) "ca-app-pub-3940256099942544/1033173712" else adId

        // Used for loadDuration on fill and for cache_time when revenue is paid.
        loadTime = System.currentTimeMillis()
        val request = AdRequest.Builder().build()
        // Prefer the current activity, fall back to the application context
        val activity: ContextWrapper = AdjustLifecycleTracker.currentActivity ?: LayaInitProvider.application!!
        InterstitialAd.load(activity, id, request, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                loading = false
                interstitialAd = ad
                // A success restarts the failure-based retry delays from zero.
                failureCount = 0
                adSource = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""

                
                val adValue = AdInfoExtractor.extract(ad)
                // Converts micros to units, e.g. 750,000 micros becomes 0.75. A null result from
                // extract leaves revenue unchanged.
                adValue?.let { revenue = it.valueMicros / 1_000_000.0 }

                loadDuration = System.currentTimeMillis() - loadTime
                listener?.onAdEvent("adFill", 0, "")
                
                val bundle = Bundle().apply {
                    putFloat("revenue", (revenue ?: 0.0).toFloat())
                    putString("currency", "USD")
                    putInt("reload", failureCount)
                    putLong("loadtime", loadDuration)
                }
                reportEvent("adFill", bundle)
                LogUtil.d("layaSdk", "admob interstitial fill")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                loading = false
                // Cancelling first ensures a new failure never leaves two retries queued.
                handler.removeCallbacks(reloadTask)
                // The delay uses the count before incrementing: 0 ms after the first failure, then
                // 1000 ms, 2000 ms, and so on. The reload field below holds the incremented count.
                handler.postDelayed(reloadTask, 1000L * failureCount++)

                listener?.onAdEvent("adLoadFailed", error.code, error.message?:"")
                val bundle = Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                    putInt("reload", failureCount)
                }
                reportEvent("adLoadFailed", bundle)
                LogUtil.e("layaSdk", "admob interstitial load failed ${error.code} ${error.message}")
            }
        })
        // Reported right after the request is issued, while the load is still pending.
        listener?.onAdEvent("adLoad", 0, "")
        reportEvent("adLoad", Bundle())
    }

    override fun showAd() {
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob interstitial req")

        // An unloaded ad yields a show failure with a fixed code; no SDK call is made.
        if (!isLoaded()) {
            listener?.onAdEvent("adShowFailed", 0, "")
            val bundle = Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            }
            reportEvent("adShowFailed", bundle)
            LogUtil.e("layaSdk", "admob interstitial show fail no ready")
            return
        }

        // Reassigned on each showAd, replacing any previously set callback on this ad.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdEvent("adClick", 0, "")
                reportEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob interstitial click")
            }

            override fun onAdDismissedFullScreenContent() {
                // Must be cleared before reloading, otherwise isLoaded() is still true and
                // loadAd returns early.
                interstitialAd = null
                // Since loadAd emits adLoad synchronously, a listener with autoReload on receives
                // adLoad before this adClose.
                if (autoReload) loadAd(true)
                listener?.onAdEvent("adClose", 0, "")
                reportEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob interstitial close")
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // Cleared before reloading for the same reason as on dismissal.
                interstitialAd = null
                if (autoReload) loadAd(true)
                listener?.onAdEvent("adShowFailed", error.code, error.message)
                val bundle = Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                }
                reportEvent("adShowFailed", bundle)
                LogUtil.e("layaSdk", "admob interstitial show failed")
            }

            override fun onAdShowedFullScreenContent() {
                listener?.onAdEvent("adShow", 0, "")
                reportEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob interstitial show")
            }
        }

        interstitialAd?.setOnPaidEventListener { adValue ->
            reportAdRevenue(adValue)
        }

        // Without a current Activity, show is not called and no further callback fires.
        AdjustLifecycleTracker.currentActivity?.let { activity ->
            interstitialAd?.show(activity)
        }
    }

    private fun reportAdRevenue(adValue: AdValue) {
        // Replaces any revenue taken at fill time with the paid value.
        revenue = adValue.valueMicros / 1_000_000.0
        listener?.onAdEvent("adRevenue", 0, "")
        val bundle = Bundle().apply {
            putFloat("revenue", (revenue ?: 0.0).toFloat())
            putString("currency", "USD")
            // Time elapsed since the load began.
            putLong("cache_time", System.currentTimeMillis() - loadTime)
            putString("resp_id", interstitialAd?.responseInfo?.responseId ?: "0")
        }
        reportEvent("adRevenue", bundle)
        LogUtil.d("layaSdk", "admob interstitial rev $revenue")
    }

    override fun destroy() {
        // Removing the callback stops a queued retry from reloading after destroy.
        interstitialAd = null
        handler.removeCallbacks(reloadTask)
    }

    /**
     * Retries with the last autoReload value, so a scheduled retry keeps the reload-after-close choice.
     */
    private val reloadTask = Runnable {
        loadAd(autoReload)
    }
}
