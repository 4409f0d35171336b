// Stand-in for the Adjust SDK's start configuration, for runs and tests here. Keeps what it is
// given.
package com.adjust.sdk

import android.content.Context

/**
 * Accepts any token and environment; Adjust's config rejects malformed ones.
 */
class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    var logLevel: LogLevel? = null
        private set
    var costDataInAttribution = false
        private set

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun enableCostDataInAttribution() {
        costDataInAttribution = true
    }

    override fun toString() =
        "AdjustConfig(appToken=$appToken, environment=$environment, logLevel=$logLevel, costData=$costDataInAttribution)"
}
