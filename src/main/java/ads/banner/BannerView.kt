/*
 * Holds the mediation adapter, the refresh and pending-show flags, and the main-thread handler
 * with its self-reposting refresh task, which BannerListener starts.
 */
package ads.banner

import ads.mediation.AdManager
import ads.mediation.MediationAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view in the banner container that the shown banner is put into. While refreshing, the
 * refresh task shows the best loaded banner again every AdManager.bannerRefreshInterval ms.
 */
class BannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var adapter: MediationAdapter? = null

    /**
     * Starts true; BannerListener shows a pending banner only while this is true.
     */
    var refreshing: Boolean = true

    /**
     * Set when a show is asked for; the first fill after it shows the banner (BannerListener).
     */
    var pendingShow: Boolean = false

    val refreshHandler: Handler = Handler(Looper.getMainLooper())

    val refreshTask: Runnable = object : Runnable {
        override fun run() {
            adapter?.showBanner(this@BannerView)
            // Here this is the Runnable, so the same refreshTask object is reposted and
            // removeCallbacks(refreshTask) cancels it.
            refreshHandler.postDelayed(this, AdManager.bannerRefreshInterval)
        }
    }
}
