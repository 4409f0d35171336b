/*
 * Starts MobileAds; isInitialized turns true inside the completion callback, just before the
 * caller's callback runs, and stays false until then.
 */
package admob.ads

import android.content.Context
import com.bravinex.util.LogUtil
import com.google.android.gms.ads.MobileAds

/**
 * Starts the Google Mobile Ads SDK. AdFactory creates AdMob ads only once isInitialized is true.
 */
object AdmobSdk {

    var isInitialized: Boolean = false

    fun initialize(context: Context, callback: () -> Unit) {
        MobileAds.initialize(context) {
            isInitialized = true
            LogUtil.d("layaSdk", "admob init complete")
            callback()
        }
    }
}
