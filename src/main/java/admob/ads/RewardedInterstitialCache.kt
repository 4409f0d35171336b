/*
 * Keeps one AdMob rewarded interstitial loaded and shows it on request, reporting each stage
 * through listener and reportEvent. loadAd starts a load unless one is running or an ad is already
 * held. A successful load stores the ad in ad, and a failed one schedules retryTask on handler.
 * showAd attaches the full-screen and paid-event callbacks, then shows the ad from the tracked
 * activity. Dismissal or a show failure clears ad and, when autoReload is set, starts the next
 * load; rewardEarned carries the reward result to the close event.
 */
package admob.ads

import ads.mediation.BaseAd
import android.os.Bundle
import app.sdk.support.AdjustLifecycleTracker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

internal class RewardedInterstitialCache(adId: String) : BaseAd(adId) {
    /**
     * Holds the loaded ad, and isLoaded treats any non-null value as ready; clearing it after a
     * dismissal or show failure is what lets the next loadAd pass its guard.
     */
    var ad: RewardedInterstitialAd? = null
    /**
     * Set by the reward callback while the ad is shown and reset only when a new ad loads; the
     * close event reads it to choose its code.
     */
    var rewardEarned = false

    init {
        adType = "Rewarded_Interstitial"
        medSource = "ADMOB"
    }

    /**
     * A single shared instance, so removeCallbacks can cancel a pending retry; it reads autoReload
     * when it runs, not when it is posted.
     */
    private val retryTask = Runnable { loadAd(autoReload) }

    override fun destroy() {
        ad = null
        handler.removeCallbacks(retryTask)
    }

    override fun isLoaded(): Boolean =
        ad != null

    override fun loadAd(reload: Boolean) {
        // Stored before the guard, so a call made while a load is running still updates the flag
        // that retryTask and the close callbacks read.
        autoReload = reload
        if (loading || isLoaded()) return
        loading = true
        LogUtil.d("layaSdk", "admob rewardInt load")
        val adUnitId = if (isDebuggable) "ca-app-pub-3940256099942544/5354046379" else adId
        loadTime = System.currentTimeMillis()
        // Falls back to the application context when no activity is tracked;
        // LayaInitProvider.application must then be set or the !! throws.
        RewardedInterstitialAd.load(
            AdjustLifecycleTracker.currentActivity ?: LayaInitProvider.application!!, adUnitId,
            AdRequest.Builder().build(),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(rv: RewardedInterstitialAd) {
                    loading = false
                    ad = rv
                    rewardEarned = false
                    failureCount = 0
                    adSource = rv.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    // Converts micros to currency units, so 2,500,000 micros gives 2.5; revenue
                    // keeps its earlier value when extract returns null.
                    AdInfoExtractor.extract(rv)?.let { revenue = it.valueMicros / 1_000_000.0 }
                    loadDuration = System.currentTimeMillis() - loadTime
                    listener?.onAdEvent("adFill", 0, "")
                    reportEvent(
                        "adFill", Bundle().apply {
                            putFloat("revenue", (revenue ?: 0.0).toFloat())
                            putString("currency", "USD")
                            putInt("reload", failureCount)
                            putLong("loadtime", loadDuration)
                        })
                    LogUtil.d("layaSdk", "admob rewardInt fill")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loading = false
                    // Retry with a delay that grows by one second per failed attempt
                    handler.removeCallbacks(retryTask)
                    // The delay uses the count before the increment, so the first failure retries
                    // after 0 ms, the second after 1,000 ms and the third after 2,000 ms.
                    handler.postDelayed(retryTask, failureCount * 1_000L)
                    failureCount++
                    listener?.onAdEvent("adLoadFailed", adError.code, "${adError.message}")
                    reportEvent(
                        "adLoadFailed", Bundle().apply {
                            putInt("code", adError.code)
                            putString("msg", adError.message)
                            putInt("reload", failureCount)
                        })
                    LogUtil.e("layaSdk", "admob rewardInt load failed ${adError.code} ${adError.message}")
                }
            })
        listener?.onAdEvent("adLoad", 0, "")
        reportEvent("adLoad", Bundle())
    }

    override fun showAd() {
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob rewardInt req")
        if (!isLoaded()) {
            listener?.onAdEvent("adShowFailed", 0, "")
            reportEvent(
                "adShowFailed", Bundle().apply {
                    putInt("code", -999)
                    putString("msg", "no ready")
                })
            LogUtil.e("layaSdk", "admob rewardInt show fail no ready")
            return
        }
        ad?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                listener?.onAdEvent("adShow", 0, "")
                reportEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt show")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Clearing ad before loadAd makes isLoaded false; otherwise loadAd would return at
                // its guard and no reload would start.
                ad = null
                if (autoReload) loadAd(true)
                listener?.onAdEvent("adShowFailed", adError.code, "${adError.message}")
                reportEvent(
                    "adShowFailed", Bundle().apply {
                        putInt("code", adError.code)
                        putString("msg", adError.message)
                    })
                LogUtil.e("layaSdk", "admob rewardInt show failed")
            }

            override fun onAdDismissedFullScreenContent() {
                ad = null
                if (autoReload) loadAd(true)
                // Code 0 means the reward callback fired during this showing, and -1 means the ad
                // closed without it.
                if (rewardEarned) listener?.onAdEvent("adClose", 0, "")
                else listener?.onAdEvent("adClose", -1, "reward no complete")
                reportEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt close")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdEvent("adClick", 0, "")
                reportEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt click")
            }
        }

        ad?.setOnPaidEventListener { reportRevenue(it) }

        // With no tracked activity, show is skipped, and no event after adRequest follows from
        // this call.
        AdjustLifecycleTracker.currentActivity?.let { activity ->
            ad?.show(activity) { onUserEarnedReward(it) }
        }
    }

    private fun onUserEarnedReward(rewardItem: RewardItem) {
        rewardEarned = true
    }

    private fun reportRevenue(adValue: AdValue) {
        revenue = adValue.valueMicros / 1_000_000.0
        listener?.onAdEvent("adRevenue", 0, "")
        reportEvent(
            "adRevenue", Bundle().apply {
                putFloat("revenue", (revenue ?: 0.0).toFloat())
                putString("currency", "USD")
                putLong("cache_time", System.currentTimeMillis() - loadTime)
                // Falls back to "0" when ad has already been cleared or carries no response info.
                putString("resp_id", ad?.responseInfo?.responseId ?: "0")
            })
        LogUtil.d("layaSdk", "admob rewardInt rev $revenue")
    }
}
