// Stand-in for the AppLovin MAX SDK, for runs and tests here: only the members this project calls.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

/**
 * A banner: a load fills on the main looper for a non-blank unit id and fails for a blank one;
 * once loaded and attached to a window it reports its revenue (once per load).
 */
class MaxAdView(private val adUnitId: String, sdk: AppLovinSdk?, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null
    private var paid = false
    private var destroyed = false

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun loadAd() {
        Log.d("AppLovin", "banner load $adUnitId")
        // Never touches the network. A non-blank id always fills, a blank one fails with code -1,
        // and the banner never refreshes itself, where a MAX banner loads over the network and
        // refreshes by default.
        Handler(Looper.getMainLooper()).post {
            val listener = listener
            // A load with no listener set is dropped; MAX loads without one.
            if (destroyed || listener == null) return@post
            if (adUnitId.isBlank()) {
                Log.d("AppLovin", "banner load failed: no ad unit id")
                listener.onAdLoadFailed(adUnitId, MaxError(-1, "Invalid ad unit id"))
                return@post
            }
            val ad = MaxAd(StandInMaxFullScreenAd.REVENUE_USD, "AppLovin")
            loadedAd = ad
            paid = false
            Log.d("AppLovin", "banner loaded $adUnitId")
            showPlaceholder()
            listener.onAdLoaded(ad)
            reportRevenueIfShown()
        }
    }

    /** Once loaded the banner shows as a plain green block, 50 dp high, with the network's name on it. */
    private fun showPlaceholder() {
        if (childCount > 0) return
        val label = TextView(context).apply {
            text = "AppLovin MAX"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#2E7D32"))
        }
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt()))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportRevenueIfShown()
    }

    private fun reportRevenueIfShown() {
        val ad = loadedAd
        if (destroyed || paid || ad == null || !isAttachedToWindow) return
        paid = true
        Log.d("AppLovin", "banner revenue ${ad.revenue} USD")
        revenueListener?.onAdRevenuePaid(ad)
    }

    fun destroy() {
        Log.d("AppLovin", "banner destroy $adUnitId")
        destroyed = true
    }
}
