// Stand-in for the AppsFlyer SDK's mediation network names, for runs and tests here.
package com.appsflyer

/**
 * Only two of the SDK's mediation networks exist here.
 */
enum class MediationNetwork {
    GOOGLE_ADMOB,
    APPLOVIN_MAX
}
