// Stand-in for the Adjust SDK's ad revenue record, for runs and tests here. Keeps what it is given.
package com.adjust.sdk

class AdjustAdRevenue(val source: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set
    var adRevenuePlacement: String? = null
        private set
    var adRevenueNetwork: String? = null
        private set

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }

    fun setAdRevenuePlacement(placement: String) {
        adRevenuePlacement = placement
    }

    fun setAdRevenueNetwork(network: String) {
        adRevenueNetwork = network
    }

    override fun toString() =
        "AdjustAdRevenue(source=$source, revenue=$revenue $currency, placement=$adRevenuePlacement, network=$adRevenueNetwork)"
}
