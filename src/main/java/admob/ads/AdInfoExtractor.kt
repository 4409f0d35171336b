/*
 * Reports the pre-show revenue of a loaded AdMob ad; extract ignores its argument and always
 * returns null.
 */
package admob.ads

import com.google.android.gms.ads.AdValue

object AdInfoExtractor {

    /**
     * The value a loaded AdMob ad reports before it is shown. The SDK's public API reports none
     * until the paid event, so this gives null and the caller keeps the previous revenue.
     */
    @Suppress("UNUSED_PARAMETER")
    fun extract(ad: Any): AdValue? = null
}
