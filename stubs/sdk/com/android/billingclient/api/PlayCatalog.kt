// Stand-in for what Google Play (the app store) knows, for runs and tests here: the products the
// caller registers (the example host's host.playProduct, a test) and the purchases that only a
// test's own call adds. The BillingClient stand-in answers from it and from nothing else.
package com.android.billingclient.api

import android.util.Log
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object PlayCatalog {
    private val products = ConcurrentHashMap<String, ProductDetails>()
    private val purchases = CopyOnWriteArrayList<Purchase>()
    @Volatile
    private var nextFlow: Pair<Int, Purchase>? = null
    @Volatile
    internal var packageName: String? = null

    /**
     * Registers a product. An in-app product gets one one-time offer; a subscription gets one
     * base plan with its offer token and one pricing phase (infinite recurring, [billingPeriod]).
     */
    @JvmStatic
    @JvmOverloads
    fun register(
        id: String,
        type: String,
        priceMicros: Long,
        currency: String,
        formattedPrice: String,
        name: String = id,
        description: String = "",
        basePlanId: String = "$id-base",
        offerToken: String = "$id-offer-token",
        billingPeriod: String = "P1M",
    ) {
        Log.d(BillingClient.TAG, "register $id ($type) $priceMicros $currency $formattedPrice")
        products[id] = if (type == BillingClient.ProductType.SUBS) {
            val phase = ProductDetails.PricingPhase(priceMicros, currency, formattedPrice, billingPeriod, 0, 1)
            val offer = ProductDetails.SubscriptionOfferDetails(
                basePlanId, null, offerToken, emptyList(), ProductDetails.PricingPhases(listOf(phase))
            )
            ProductDetails(id, type, name, name, description, null, listOf(offer))
        } else {
            val offer = ProductDetails.OneTimePurchaseOfferDetails(priceMicros, currency, formattedPrice, emptyList())
            ProductDetails(id, type, name, name, description, offer, null)
        }
    }

    /**
     * Adds a held purchase of [productId] (its type comes from the catalog, in-app if not
     * registered): not acknowledged, with a new token and order id. Returns it.
     */
    @JvmStatic
    @JvmOverloads
    fun addPurchase(
        productId: String,
        state: Int = Purchase.PurchaseState.PURCHASED,
        accountId: String? = null,
        profileId: String? = null,
    ): Purchase {
        val type = products[productId]?.productType ?: BillingClient.ProductType.INAPP
        val orderId = "GPA.%04d-%04d-%04d-%05d".format(
            Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(10000), Random.nextInt(100000)
        )
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        return Purchase(listOf(productId), state, token, orderId, System.currentTimeMillis(), type, packageName).also {
            it.accountIds(accountId, profileId)
            purchases.add(it)
            Log.d(BillingClient.TAG, "addPurchase ${it.originalJson}")
        }
    }

    /**
     * Makes the next launchBillingFlow end with [purchase] and [responseCode] instead of
     * USER_CANCELED. A purchase without account ids takes those of that flow.
     */
    @JvmStatic
    @JvmOverloads
    fun endNextFlowWith(purchase: Purchase, responseCode: Int = BillingClient.BillingResponseCode.OK) {
        Log.d(BillingClient.TAG, "endNextFlowWith ${purchase.orderId} code=$responseCode")
        nextFlow = responseCode to purchase
    }

    /** Purchases added so far, consumed ones included. */
    @JvmStatic
    fun purchases(): List<Purchase> = purchases.toList()

    /** Forgets products, purchases and the next flow's ending. */
    @JvmStatic
    fun reset() {
        products.clear()
        purchases.clear()
        nextFlow = null
    }

    internal fun details(id: String, type: String): ProductDetails? = products[id]?.takeIf { it.productType == type }

    /**
     * Held subscriptions never lapse or renew here; Play's query returns only active
     * subscriptions.
     */
    internal fun held(type: String): List<Purchase> = purchases.filter { it.productType == type && !it.isConsumed }

    internal fun takeNextFlow(): Pair<Int, Purchase>? = nextFlow.also { nextFlow = null }

    internal fun consume(token: String): Boolean = find(token)?.let {
        it.isConsumed = true
        it.isAcknowledged = true
        true
    } ?: false

    internal fun acknowledge(token: String): Boolean = find(token)?.let {
        it.isAcknowledged = true
        true
    } ?: false

    private fun find(token: String) = purchases.firstOrNull { it.purchaseToken == token && !it.isConsumed }
}
