// Stand-in for the Google Play Billing client's product details and purchases, for runs and tests
// here: built by PlayCatalog from what a test or the example host registers or adds.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>?
        get() = oneTimePurchaseOfferDetails?.let { listOf(it) }

    class OneTimePurchaseOfferDetails internal constructor(
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val formattedPrice: String,
        val offerTags: List<String>,
    )

    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val offerTags: List<String>,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val formattedPrice: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
        val recurrenceMode: Int,
    )
}

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class Purchase internal constructor(
    val products: List<String>,
    val purchaseState: Int,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseTime: Long,
    internal val productType: String,
    private val packageName: String?,
) {
    /**
     * Lacks UNSPECIFIED_STATE (0), which Play Billing's PurchaseState has.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Changes in place when the purchase is acknowledged or consumed, and originalJson follows.
     * Play Billing's Purchase is fixed from its JSON, so a new query is needed to see such a
     * change.
     */
    @Volatile
    var isAcknowledged = false
        internal set

    /** Stand-in only: set once consumeAsync consumed this purchase; it is then no longer held. */
    @Volatile
    var isConsumed = false
        internal set

    @Volatile
    var accountIdentifiers: AccountIdentifiers? = null
        private set

    internal fun accountIds(accountId: String?, profileId: String?) {
        accountIdentifiers = if (accountId == null && profileId == null) null else AccountIdentifiers(accountId, profileId)
    }

    /** The purchase in Play's JSON form (purchaseState there: 0 purchased, 4 pending). */
    val originalJson: String
        get() = JSONObject().apply {
            put("orderId", orderId)
            put("packageName", packageName)
            put("productId", products.first())
            put("purchaseTime", purchaseTime)
            put("purchaseState", if (purchaseState == PurchaseState.PENDING) 4 else 0)
            put("purchaseToken", purchaseToken)
            put("quantity", 1)
            put("acknowledged", isAcknowledged)
            accountIdentifiers?.obfuscatedAccountId?.let { put("obfuscatedAccountId", it) }
            accountIdentifiers?.obfuscatedProfileId?.let { put("obfuscatedProfileId", it) }
        }.toString()

    override fun toString() = "Purchase. Json: $originalJson"
}
