// Stand-in for the AppsFlyer SDK's ad revenue record, for runs and tests here.
package com.appsflyer

data class AFAdRevenueData(
    val monetizationNetwork: String,
    val mediationNetwork: MediationNetwork,
    val currencyIso4217Code: String,
    val revenue: Double
)
