/*
 * Exposes static entry points that build one MediationAdapter per request from comma-style id
 * lists for AdMob and MAX. Each load call registers its adapter in the shared adsById map and
 * returns the adapter's instance id as a handle. Banners differ: a single BannerView lives in the
 * shared bannerContainer, and it is rebuilt or cleared on the main thread through mainHandler.
 * createBanner does nothing while currentActivity is null, and the banner is never shown on screen
 * while bannerContainer is null.
 */
package ads.mediation

import admob.ads.AdmobSdk
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import app.ads2.AppLovinSdkHolder
import app.sdk.support.parseStringList
import com.bravinex.util.LogUtil
import ads.banner.BannerListener
import ads.banner.BannerView

abstract class AdManager : Application.ActivityLifecycleCallbacks {
    companion object {
        @JvmField var currentActivity: Activity? = null
        @JvmField var bannerContainer: FrameLayout? = null
        @JvmField var bannerView: BannerView? = null
        /**
         * Holds every adapter created by the load methods, keyed by getInstanceId(). Each call
         * adds a new entry, and nothing in this class removes one.
         */
        @JvmField val adsById = HashMap<Int, MediationAdapter>()
        @JvmField val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Banner refresh period in milliseconds (30_000 is 30 seconds). It is read only when
         * createBanner schedules a refresh, so changing it does not move a refresh that is already
         * posted.
         */
        @JvmField var bannerRefreshInterval = 30_000L

        /**
         * Stops the current banner without replacing it. Setting refreshing to false and removing
         * the pending refreshTask stops further reloads. Each loaded ad is then destroyed, and the
         * adapter is detached, while bannerView itself stays assigned.
         */
        @JvmStatic
        fun clearBanner() {
            bannerContainer?.removeAllViews()
            val bv = bannerView
            if (bv != null) {
                bv.refreshing = false
                bv.refreshHandler.removeCallbacks(bv.refreshTask)
                bv.adapter?.loadedAds?.forEach { it.destroy() }
                bv.adapter = null
            }
        }

        @JvmStatic
        fun createBanner(admobIds: String, maxIds: String, scene: String) {
            if (currentActivity != null) {
                // Tear down the previous banner before building a new one
                val bv = bannerView
                if (bv != null) {
                    bv.refreshing = false
                    bv.refreshHandler.removeCallbacks(bv.refreshTask)
                    bv.adapter?.loadedAds?.forEach { it.destroy() }
                    bv.adapter = null
                }

                bannerContainer?.removeAllViews()
                val newBannerView = BannerView(currentActivity!!, null)
                bannerView = newBannerView
                val parsedAdmobIds = parseStringList(admobIds)
                val parsedMaxIds = parseStringList(maxIds)
                // Banners are always built with autoReload set to true, whatever the caller wants,
                // so ads reload after they close or fail.
                val adapter = MediationAdapter("Banner", parsedAdmobIds, parsedMaxIds, scene, true)
                newBannerView.adapter = adapter
                adapter.listener = BannerListener(newBannerView)
                adapter.refreshLoadedAds()

                bannerContainer?.addView(bannerView)
                newBannerView.pendingShow = true
                // Show right away if an ad is already loaded, then schedule the next refresh
                if (newBannerView.adapter?.loadedAds?.firstOrNull { it.isLoaded() } != null && newBannerView.pendingShow && newBannerView.refreshing) {
                    newBannerView.pendingShow = false
                    if (newBannerView.adapter?.loadedAds?.firstOrNull { it.isLoaded() } != null) {
                        newBannerView.adapter?.showBanner(newBannerView)
                    }
                    // Removing before posting keeps at most one refreshTask queued on this view's
                    // handler.
                    newBannerView.refreshHandler.removeCallbacks(newBannerView.refreshTask)
                    newBannerView.refreshHandler.postDelayed(newBannerView.refreshTask, bannerRefreshInterval)
                }
            }
        }

        @JvmStatic
        fun loadInterstitial(
            admobIds: String,
            maxIds: String,
            scene: String,
            autoReload: Boolean
        ): Int {
            LogUtil.d("layaSdk", "loadInterstitialAd $admobIds $maxIds")
            val mediationAdapter = MediationAdapter(
                "Interstitial",
                parseStringList(admobIds),
                parseStringList(maxIds),
                scene,
                autoReload
            )
            adsById.put(mediationAdapter.getInstanceId(), mediationAdapter)
            return mediationAdapter.getInstanceId()
        }

        @JvmStatic
        fun clearBannerAsync() {
            // Posting makes the call safe to make from a non-UI thread, and the teardown then runs
            // later on the main looper.
            mainHandler.post({ clearBanner() })
        }

        @JvmStatic
        fun setBannerAutoRefreshInterval(interval: Long) {
            bannerRefreshInterval = interval
            LogUtil.d("layaSdk", "setBannerAutoRefreshInterval : $bannerRefreshInterval")
        }

        @JvmStatic
        fun init(context: Context) {
            // Both SDKs start with empty completion callbacks, so nothing waits for them.
            // AdFactory returns null for a network until its isInitialized flag is set.
            AdmobSdk.initialize(context, {})
            AppLovinSdkHolder.initialize(context, {})
        }

        @JvmStatic
        fun showBanner(admobIds: String, maxIds: String, scene: String) {
            // Each call builds a fresh banner, which also tears down the previous one.
            mainHandler.post({ createBanner(admobIds, maxIds, scene) })
        }

        @JvmStatic
        fun loadOpenAd(
            admobIds: String,
            maxIds: String,
            scene: String,
            autoReload: Boolean
        ): Int {
            LogUtil.d("layaSdk", "loadOpenAd $admobIds $maxIds")
            val mediationAdapter = MediationAdapter(
                "Open",
                parseStringList(admobIds),
                parseStringList(maxIds),
                scene,
                autoReload
            )
            adsById.put(mediationAdapter.getInstanceId(), mediationAdapter)
            return mediationAdapter.getInstanceId()
        }

        @JvmStatic
        fun loadRewardInterstitial(
            admobIds: String,
            maxIds: String,
            scene: String,
            autoReload: Boolean
        ): Int {
            LogUtil.d("layaSdk", "loadRewardInterstitialAd $admobIds $maxIds")
            val mediationAdapter = MediationAdapter(
                "Rewarded_Interstitial",
                parseStringList(admobIds),
                parseStringList(maxIds),
                scene,
                autoReload
            )
            adsById.put(mediationAdapter.getInstanceId(), mediationAdapter)
            return mediationAdapter.getInstanceId()
        }

        @JvmStatic
        fun loadRewardedVideo(
            admobIds: String,
            maxIds: String,
            scene: String,
            autoReload: Boolean
        ): Int {
            LogUtil.d("layaSdk", "loadRewardVideoAd $admobIds $maxIds")
            val mediationAdapter = MediationAdapter(
                "Rewarded_Video",
                parseStringList(admobIds),
                parseStringList(maxIds),
                scene,
                autoReload
            )
            adsById.put(mediationAdapter.getInstanceId(), mediationAdapter)
            return mediationAdapter.getInstanceId()
        }
    }
}
