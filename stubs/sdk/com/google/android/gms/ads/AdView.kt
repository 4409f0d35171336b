// Stand-in for the Google Mobile Ads SDK (AdMob), for runs and tests here: only the members this project calls.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize(private val width: Int, private val height: Int) {
    override fun toString() = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}

    open fun onAdLoaded() {}
}

/**
 * A banner: a load fills on the main looper for a non-blank unit id and fails for a blank one;
 * once loaded and attached to a window it reports a paid event (once per load).
 */
class AdView(context: Context) : FrameLayout(context) {
    /**
     * Both adUnitId and adSize can be reassigned at will here, while the real AdView lets each be
     * set only once.
     */
    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var responseInfo: ResponseInfo? = null
        private set
    private var onPaidEventListener: OnPaidEventListener? = null
    private var paid = false
    private var destroyed = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun loadAd(request: AdRequest) {
        Log.d("AdMob", "banner $adSize load $adUnitId")
        Handler(Looper.getMainLooper()).post {
            val listener = adListener
            if (destroyed || listener == null) return@post
            if (adUnitId.isBlank()) {
                Log.d("AdMob", "banner load failed: no ad unit id")
                listener.onAdFailedToLoad(LoadAdError(1, "Invalid request: ad unit id is blank"))
                return@post
            }
            responseInfo = ResponseInfo("AdMob Network")
            paid = false
            Log.d("AdMob", "banner loaded $adUnitId")
            showPlaceholder()
            listener.onAdLoaded()
            reportPaidIfShown()
        }
    }

    /** Once loaded the banner shows as a plain blue block, 50 dp high, with the network's name on it. */
    private fun showPlaceholder() {
        if (childCount > 0) return
        val label = TextView(context).apply {
            text = "AdMob"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1565C0"))
        }
        // The height is 50 dp whatever adSize says, while the real AdView takes its size from
        // adSize.
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt()))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportPaidIfShown()
    }

    private fun reportPaidIfShown() {
        if (destroyed || paid || responseInfo == null || !isAttachedToWindow) return
        paid = true
        Log.d("AdMob", "banner paid ${StandInFullScreenAd.PAID_VALUE_MICROS} micros USD")
        onPaidEventListener?.onPaidEvent(AdValue(StandInFullScreenAd.PAID_VALUE_MICROS))
    }

    fun destroy() {
        Log.d("AdMob", "banner destroy $adUnitId")
        destroyed = true
    }
}
