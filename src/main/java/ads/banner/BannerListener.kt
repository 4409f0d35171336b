/*
 * Reacts only to adFill, and only while a show is pending and the view is refreshing: it clears
 * the request, shows the banner and restarts the refresh timer.
 */
package ads.banner

import ads.mediation.AdManager
import ads.mediation.BaseAd

/**
 * The banner adapter's listener: a fill while a show is pending shows the banner and schedules
 * the refresh.
 */
class BannerListener(private val bannerView: BannerView) : BaseAd.AdLoadCallback {
    override fun onAdEvent(event: String, code: Int, msg: String) {
        if (event == "adFill" && bannerView.pendingShow && bannerView.refreshing) {
            bannerView.pendingShow = false
            bannerView.adapter?.showBanner(bannerView)
            // Removing first leaves a single refresh pending.
            bannerView.refreshHandler.removeCallbacks(bannerView.refreshTask)
            bannerView.refreshHandler.postDelayed(bannerView.refreshTask, AdManager.bannerRefreshInterval)
        }
    }
}
