// Stand-in for the Adjust SDK's event, for runs and tests here. Keeps what it is given.
package com.adjust.sdk

/**
 * Takes any token and revenue unchecked, where Adjust's event validates them.
 */
class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set
    var orderId: String? = null
        private set
    var productId: String? = null
        private set
    val partnerParameters = LinkedHashMap<String, String>()

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }

    fun setOrderId(orderId: String) {
        this.orderId = orderId
    }

    fun setProductId(productId: String) {
        this.productId = productId
    }

    fun addPartnerParameter(key: String, value: String) {
        partnerParameters[key] = value
    }

    override fun toString() =
        "AdjustEvent(token=$eventToken, revenue=$revenue $currency, orderId=$orderId, productId=$productId, partner=$partnerParameters)"
}
