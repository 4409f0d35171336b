/*
 * Extension functions that the MAX ad classes call from their listeners. They update BaseAd's
 * shared state (loading, failureCount, revenue, source and load duration) and report fill, failure
 * and revenue. Each one notifies the listener first, then sends a Bundle through reportEvent, then
 * logs.
 */
package app.ads2

import ads.mediation.BaseAd
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.bravinex.util.LogUtil

/*
 * The fill, load-failure and revenue handling that every MAX ad shares. [name] names the ad in
 * the log ("max interstitial fill"). Every lifecycle event goes through onAdEvent; events that are
 * not failures pass code 0 and an empty message.
 */

internal fun BaseAd.onMaxFill(ads: MaxAd, name: String) {
    // Cleared first so that loadAd's guard no longer sees a load in progress.
    loading = false
    // Reset on fill so that the next failure retries without delay.
    failureCount = 0
    setRevenue(ads.revenue)
    // A null network name is stored as an empty string.
    setAdSource(if (ads.networkName != null) ads.networkName else "")
    // Stores the load duration. A load started at 10,000 ms and filled at 12,500 ms stores
    // 2,500 ms.
    loadDuration = System.currentTimeMillis() - getLoadTime()
    // This adFill is the event that BannerListener waits for before showing a pending banner.
    getListener()?.onAdEvent("adFill", 0, "")
    val data = Bundle()
    // A null revenue is reported as 0.
    data.putFloat("revenue", getRevenue()?.toFloat() ?: 0f)
    data.putString("currency", "USD")
    data.putInt("reload", failureCount)
    data.putLong("loadtime", loadDuration)
    // Because failureCount was just reset, a fill always reports reload 0.
    reportEvent("adFill", data)
    LogUtil.d("layaSdk", "max $name fill")
}

/**
 * Schedules [retryAction] and reports the failure; the caller has already dropped the failed ad.
 */
internal fun BaseAd.onMaxLoadFailed(error: MaxError, retryAction: Runnable, name: String) {
    // Retry later; the delay grows by one second with each failure
    handler.removeCallbacks(retryAction)
    // With retryCount 0, 1 and 2, the retries run after 0 s, 1 s and 2 s, so the first retry is
    // immediate.
    handler.postDelayed(retryAction, failureCount * 1000L)
    failureCount++
    getListener()?.onAdEvent("adLoadFailed", error.code, error.message.toString())
    val data = Bundle()
    data.putInt("code", error.code)
    data.putString("msg", error.message)
    // The count was raised above, so the first failure reports 1.
    data.putInt("reload", failureCount)
    reportEvent("adLoadFailed", data)
    LogUtil.e("layaSdk", "max $name load failed " + error.code + " " + error.message)
}

/**
 * Overwrites the revenue stored at fill with the value of the paid impression.
 */
internal fun BaseAd.onMaxRevenue(ads: MaxAd, name: String) {
    setRevenue(ads.revenue)
    setAdSource(if (ads.networkName != null) ads.networkName else "")
    getListener()?.onAdEvent("adRevenue", 0, "")
    val data = Bundle()
    data.putFloat("revenue", getRevenue()?.toFloat() ?: 0f)
    data.putString("currency", "USD")
    // Measured from the start of the load, not from the fill.
    data.putLong("cache_time", System.currentTimeMillis() - getLoadTime())
    reportEvent("adRevenue", data)
    LogUtil.d("layaSdk", "max $name rev " + getRevenue())
}
