/*
 * Holds the identity and reporting state shared by every concrete ad. Subclasses implement
 * loading, readiness, showing and destruction. Callers fill in type, mediation source, scene
 * alias, network and revenue through setters, and reportEvent stamps these values onto every
 * event. Each event goes to Firebase, to the callback dispatcher as a map and to the general
 * analytics logger. "adRevenue" events also go to Adjust, AppsFlyer and TikTok. The optional
 * listener receives lifecycle events such as adRequest and adShow.
 */
package ads.mediation

import analytics.AdjustHelper
import analytics.AppsFlyerHelper
import analytics.TikTokHelper
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.ads.FirebaseAdLogger
import common.AnalyticsLogger
import app.billing.CallbackDispatcher
import app.sdk.support.ConfigReader
import com.adjust.sdk.AdjustAdRevenue
import com.bravinex.LayaInitProvider
import com.bravinex.util.LogUtil

abstract class BaseAd(adid: String) {

    interface AdLoadCallback {
        fun onAdEvent(event: String, code: Int, msg: String)
    }

    val adId: String
    @JvmField protected var adType: String = ""
    @JvmField protected var medSource: String = ""
    private var sceneAlias: String = ""

    /**
     * Created on first use and bound to the main looper, so work posted through it runs on the UI
     * thread.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Read at construction. If application is null, the !! throws, so ads must be
     * created after the application is available.
     */
    val isDebuggable: Boolean = ConfigReader.isDebuggable(LayaInitProvider.application!!)

    @JvmField protected var listener: AdLoadCallback? = null
    @JvmField
    var loading: Boolean = false
    /**
     * Whether the ad is loaded again after it closes or fails to show.
     */
    @JvmField
    var autoReload: Boolean = false

    var failureCount: Int = 0

    @JvmField protected var loadTime: Long = 0

    /**
     * The load duration (fill time minus loadTime).
     */
    @JvmField
    var loadDuration: Long = 0

    /**
     * Nullable, starting at 0.0. In reportEvent a null value is reported as 0.0 to every backend.
     */
    @JvmField protected var revenue: Double? = 0.0

    @JvmField protected var adSource: String = ""

    init {
        this.adId = adid
    }

    fun setListener(callback: AdLoadCallback) {
        this.listener = callback
    }

    open fun onAttachView(container: ViewGroup) {
    }

    /**
     * What a banner's onAttachView does: the loaded [view] replaces whatever the container held.
     */
    protected fun attachBannerView(container: ViewGroup, view: View?, logName: String) {
        // With a null view, no events are sent and the container is left unchanged.
        if (view == null) return
        listener?.onAdEvent("adRequest", 0, "")
        reportEvent("adRequest", Bundle())
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
        listener?.onAdEvent("adShow", 0, "")
        reportEvent("adShow", Bundle())
        LogUtil.d("layaSdk", "$logName show")
    }

    fun getListener(): AdLoadCallback? = listener

    fun setAdType(type: String) {
        this.adType = type
    }

    fun setMedSource(source: String) {
        this.medSource = source
    }

    abstract fun isLoaded(): Boolean

    fun setSceneAlias(alias: String) {
        sceneAlias = alias
    }

    fun getRevenue(): Double? = revenue

    fun getLoadTime(): Long = loadTime

    fun setRevenue(revenue: Double?) {
        this.revenue = revenue
    }

    fun setAdSource(adSource: String) {
        this.adSource = adSource
    }

    /**
     * Mutates the caller's bundle by overwriting the five context keys. The map sent to the
     * dispatcher is a copy with an extra "eventName" entry that the bundle itself never gets.
     */
    fun reportEvent(eventName: String, bundle: Bundle) {
        bundle.putString("ad_id", adId)
        bundle.putString("ad_type", adType)
        bundle.putString("med_source", medSource)
        bundle.putString("ad_source", adSource)
        bundle.putString("scene_alias", sceneAlias)
        LogUtil.d("layaSdk", "scene_alias:$sceneAlias")
        val eventParams = bundleToMap(bundle)
        eventParams["eventName"] = eventName
        FirebaseAdLogger.logEvent(eventName, bundle)
        CallbackDispatcher.dispatch("methodAdEventCallback", eventParams)
        // Revenue events are also forwarded to every attribution backend
        if ("adRevenue" == eventName) {
            // For example, a revenue of null is sent as 0.0 to all four Firebase revenue calls and
            // to each attribution backend.
            val safeRevenue = revenue ?: 0.0
            FirebaseAdLogger.logAdImpression(safeRevenue)
            FirebaseAdLogger.logTotalAdRevenue(safeRevenue)
            FirebaseAdLogger.logMultiImpression(safeRevenue, adType)
            FirebaseAdLogger.logImpressionThresholds(safeRevenue)
            // With a medSource other than ADMOB or MAX, the Adjust source name is an empty string.
            val adRevenue = AdjustAdRevenue(AdSourceNames.getSdkName(medSource))
            adRevenue.setRevenue(revenue ?: 0.0, "USD")
            adRevenue.setAdRevenuePlacement(adType)
            adRevenue.setAdRevenueNetwork(adSource)
            AdjustHelper.reportAdRevenue(adRevenue)
            AppsFlyerHelper.logAdRevenue(revenue ?: 0.0, adType, adSource, medSource)
            TikTokHelper.reportTikTokAdRevenue(revenue ?: 0.0, adType, adSource, medSource, adId, sceneAlias)
        }
        // This runs for every event, revenue or not, after any revenue forwarding.
        AnalyticsLogger.logBundleEvent(eventName, bundle)
    }

    abstract fun destroy()

    /**
     * Starts a load; [reload] is kept in autoReload.
     */
    abstract fun loadAd(reload: Boolean)

    open fun showAd() {
    }

    companion object {
        // Converts a bundle to a map, turning nested bundles into nested maps
        @JvmStatic
        fun bundleToMap(bundle: Bundle?): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            bundle?.let {
                for (key in it.keySet()) {
                    val obj = it.get(key)
                    if (obj is Bundle) {
                        map[key] = bundleToMap(obj)
                    } else {
                        map[key] = obj
                    }
                }
            }
            return map
        }
    }
}
