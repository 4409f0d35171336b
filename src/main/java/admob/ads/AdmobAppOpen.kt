/*
 * Wraps one AdMob app-open ad behind the BaseAd contract. Load state lives in loading and
 * appOpenAd, and each step is mirrored to the listener and to reportEvent. loadAd requests an ad;
 * on success it stores the ad and records fill time and any extracted revenue, and on failure it
 * schedules reloadTask with a growing delay. showAd attaches the full-screen and paid-event
 * callbacks right before showing, and those callbacks clear the stored ad so the next loadAd can
 * run. destroy drops the ad and cancels any pending retry.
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
import com.google.android.gms.ads.appopen.AppOpenAd
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

/**
 * Loads and shows one AdMob app-open ad at a time; every event, failures or not, is forwarded
 * through listener.onAdEvent.
 */
class AdmobAppOpen(adId: String) : BaseAd(adId) {

    /**
     * Null means no ad is ready. It is set only by a successful load and cleared on dismiss, show
     * failure or destroy.
     */
    private var appOpenAd: AppOpenAd? = null

    init {
        adType = "Open"
        medSource = "ADMOB"
    }

    override fun isLoaded(): Boolean = appOpenAd != null

    /**
     * Triggers a load; autoReload stores reload so a dismissed or failed ad is replaced automatically
     * only when it was true.
     */
    override fun loadAd(reload: Boolean) {
        // The flag is stored before the guard, so a call made while a load is running or an ad is
        // ready still changes whether later closes trigger a reload.
        autoReload = reload
        if (loading || isLoaded()) return
        loading = true
        LogUtil.d("layaSdk", "admob open load")

        // In debuggable builds a fixed unit id is used instead of adId.
        val id = if (isDebuggable) "ca-app-pub-3940256099942544/9257395921" else adId

        // This start time feeds both loadDuration on fill and cache_time in reportAdRevenue.
        loadTime = System.currentTimeMillis()
        val request = AdRequest.Builder().build()
        // Prefer the current activity, fall back to the application context
        val activity: ContextWrapper = AdjustLifecycleTracker.currentActivity ?: LayaInitProvider.application!!
        AppOpenAd.load(activity, id, request, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                loading = false
                appOpenAd = ad
                // Resetting here restarts the retry delay series after any successful load.
                failureCount = 0
                adSource = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""

                val adValue = AdInfoExtractor.extract(ad)
                // Micros are divided into currency units, for example 2,500,000 micros gives 2.5.
                // When extract returns null, revenue keeps its previous value.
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
                LogUtil.d("layaSdk", "admob open fill")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                loading = false
                // Removing any pending retry first keeps at most one reloadTask queued.
                handler.removeCallbacks(reloadTask)
                // The post-increment uses the old count as the delay, so the first failure retries
                // after 0 ms, the second after 1000 ms and the third after 2000 ms. The bundle
                // below holds the incremented count.
                handler.postDelayed(reloadTask, 1000L * failureCount++)

                listener?.onAdEvent("adLoadFailed", error.code, error.message?:"")
                val bundle = Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                    putInt("reload", failureCount)
                }
                reportEvent("adLoadFailed", bundle)
                LogUtil.e("layaSdk", "admob open load failed ${error.code} ${error.message}")
            }
        })

        // These fire as soon as the load call is issued, before its callback runs.
        listener?.onAdEvent("adLoad", 0, "")
        reportEvent("adLoad", Bundle())
    }

    override fun showAd() {
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob open req")

        // With nothing loaded, the request is reported as a show failure with a fixed code and no
        // SDK show call is made.
        if (!isLoaded()) {
            listener?.onAdEvent("adShowFailed", 0, "")
            val bundle = Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            }
            reportEvent("adShowFailed", bundle)
            LogUtil.e("layaSdk", "admob open show fail no ready")
            return
        }

        // Callbacks are set on every showAd call, replacing any set earlier on the same ad.
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdEvent("adClick", 0, "")
                reportEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob open click")
            }

            override fun onAdDismissedFullScreenContent() {
                // Clearing first lets loadAd pass its isLoaded() check and start the next load.
                appOpenAd = null
                // loadAd reports adLoad synchronously, so with autoReload on the listener sees
                // adLoad before adClose.
                if (autoReload) loadAd(true)
                listener?.onAdEvent("adClose", 0, "")
                reportEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob open close")
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // Uses the same clear-then-reload order as dismissal, so a failed show is replaced
                // when autoReload is true.
                appOpenAd = null
                if (autoReload) loadAd(true)
                listener?.onAdEvent("adShowFailed", error.code, error.message)
                val bundle = Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                }
                reportEvent("adShowFailed", bundle)
                LogUtil.e("layaSdk", "admob open show failed")
            }

            override fun onAdShowedFullScreenContent() {
                listener?.onAdEvent("adShow", 0, "")
                reportEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob open show")
            }
        }

        appOpenAd?.setOnPaidEventListener { adValue ->
            reportAdRevenue(adValue)
        }

        // show needs an Activity; when there is no current activity, nothing is shown and no event
        // follows.
        AdjustLifecycleTracker.currentActivity?.let { activity ->
            appOpenAd?.show(activity)
        }
    }

    private fun reportAdRevenue(adValue: AdValue) {
        // Overwrites any revenue set at fill time with the paid amount, using the same
        // micros-to-units division.
        revenue = adValue.valueMicros / 1_000_000.0
        listener?.onAdEvent("adRevenue", 0, "")
        val bundle = Bundle().apply {
            putFloat("revenue", (revenue ?: 0.0).toFloat())
            putString("currency", "USD")
            // Milliseconds since the load started, not since the fill.
            putLong("cache_time", System.currentTimeMillis() - loadTime)
            putString("resp_id", appOpenAd?.responseInfo?.responseId ?: "0")
        }
        reportEvent("adRevenue", bundle)
        LogUtil.d("layaSdk", "admob open rev $revenue")
    }

    override fun destroy() {
        appOpenAd = null
        handler.removeCallbacks(reloadTask)
    }

    /**
     * Runs loadAd with the autoReload value stored at run time, so a retry keeps the reload choice
     * made by the latest loadAd call.
     */
    private val reloadTask = Runnable {
        loadAd(autoReload)
    }
}
