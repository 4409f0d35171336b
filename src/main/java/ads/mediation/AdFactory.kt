/*
 * Turns an ad type string and a mediation source ("ADMOB" or "MAX") into a new ad object for one
 * unit id. It returns null whenever the pair has no matching class or that network's SDK is not
 * yet initialized, so callers must handle null. Rewarded video, interstitial, app-open and banner
 * exist for both sources, while rewarded interstitial exists only for AdMob.
 */
package ads.mediation

import admob.ads.AdmobAppOpen
import admob.ads.AdmobBanner
import admob.ads.AdmobInterstitial
import admob.ads.AdmobSdk
import admob.ads.RewardedInterstitialCache
import admob.ads.RewardedVideoCache
import app.ads2.AppLovinSdkHolder
import app.ads2.MaxAppOpen
import app.ads2.MaxBanner
import app.ads2.MaxInterstitial
import app.ads2.MaxRewardedVideo

object AdFactory {

    @JvmStatic
    fun createAd(type: String, medSource: String, adid: String): BaseAd? {
        // Matching is exact and case-sensitive, so an unknown type skips every branch and reaches
        // the final null. For example, ("Banner", "MAX", id) with AppLovin initialized gives
        // MaxBanner(id), while ("Banner", "ADMOB", id) before AdMob has initialized gives null.
        when (type) {
            "Rewarded_Interstitial" -> {
                // Rewarded interstitials are only available through AdMob
                if (medSource == "ADMOB" && AdmobSdk.isInitialized) {
                    return RewardedInterstitialCache(adid)
                }
                return null
            }
            "Open" -> {
                // An ADMOB request whose SDK is not ready returns null and never falls back to
                // MAX, and any source other than the two names also yields null.
                if (medSource == "ADMOB") {
                    if (AdmobSdk.isInitialized) {
                        return AdmobAppOpen(adid)
                    }
                } else if (medSource == "MAX" && AppLovinSdkHolder.isInitialized) {
                    return MaxAppOpen(adid)
                }
                return null
            }
            "Interstitial" -> {
                if (medSource == "ADMOB") {
                    if (AdmobSdk.isInitialized) {
                        return AdmobInterstitial(adid)
                    }
                } else if (medSource == "MAX" && AppLovinSdkHolder.isInitialized) {
                    return MaxInterstitial(adid)
                }
                return null
            }
            "Rewarded_Video" -> {
                if (medSource == "ADMOB") {
                    if (AdmobSdk.isInitialized) {
                        return RewardedVideoCache(adid)
                    }
                } else if (medSource == "MAX" && AppLovinSdkHolder.isInitialized) {
                    return MaxRewardedVideo(adid)
                }
                return null
            }
            "Banner" -> {
                if (medSource == "ADMOB") {
                    if (AdmobSdk.isInitialized) {
                        return AdmobBanner(adid)
                    }
                } else if (medSource == "MAX" && AppLovinSdkHolder.isInitialized) {
                    return MaxBanner(adid)
                }
                return null
            }
        }
        return null
    }
}
