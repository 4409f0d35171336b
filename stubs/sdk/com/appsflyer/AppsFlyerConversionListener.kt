// Stand-in for the AppsFlyer SDK's conversion listener, for runs and tests here (AppsFlyer's
// servers can't be reached). Called members only.
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: MutableMap<String?, Any?>)
    fun onConversionDataFail(errorMessage: String)
    fun onAppOpenAttribution(attributionData: MutableMap<String?, String?>)
    fun onAttributionFailure(errorMessage: String)
}
