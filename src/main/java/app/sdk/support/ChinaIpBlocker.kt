/*
 * When the country code equals "CN", it logs an errorExit analytics event and ends the process
 * from a background thread after a half-second wait; any other value, including null, is only
 * logged.
 */
package app.sdk.support

import android.os.Bundle
import android.os.Process
import analytics.AnalyticsManager
import com.bravinex.util.LogUtil

private const val TAG = "layaSdk.ChinaIpBlocker"

fun exitProcessDelayed() {
    Thread.sleep(500L)
    Process.killProcess(Process.myPid())
}

fun checkCountry(countryCode: String?) {
    LogUtil.d(TAG, "handleIpInfo: country=${countryCode}")

    if (countryCode == "CN") {
        LogUtil.d(TAG, "China IP detected, exiting app")
        val b = Bundle()
        b.putInt("errorExit", 1)
        AnalyticsManager.logEventWithBundle("errorExit", b)
        Thread(Runnable { exitProcessDelayed() }).start()
    } else {
        LogUtil.d(TAG, "IP country: $countryCode, not China, continue")
    }
}
