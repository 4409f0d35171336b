/*
 * Bridges the app's billing layer and Google Play Billing by holding the server product config and
 * user asset list, and turning Play product data into ProductDetails2 objects that go back through
 * CallbackDispatcher. Product lookups map a Play product id (platPid) to its config entry and
 * server product code, and the asset checks use that code to find the user's purchase record.
 * Queries and prefetching run on the shared coroutine scope and report through sendCallback, and a
 * purchase is only started once the config entry for the product carries croExtraData.
 * productsConfig, purchaseStore and both lifecycle fields are set from outside, and every lookup
 * returns null or false while they are unset.
 */
package com.bravinex

import billing.MutablePricingPhase
import billing.OneTimePurchaseOffer
import billing.PlatProduct
import billing.ProductDetails2
import billing.ProductType
import billing.SubscriptionOffer
import billing.TraderProductsRes
import billing.UserAssetsRes
import analytics.AnalyticsManager
import app.billing.CallbackDispatcher
import app.sdk.support.GsonProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.bravinex.billing.BillingClientLifecycle
import com.bravinex.billing.BillingLifecycle
import com.bravinex.util.LogUtil
import android.app.Activity
import android.os.Bundle
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object BillingSdk {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other prefetch or query jobs, and
     * the handler logs any exception a launched coroutine does not catch.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() +
            CoroutineExceptionHandler { _, t ->
                LogUtil.e("layaSdk-Billing", "Unhandled coroutine exception: ${t.message}")
            })

    var billingClientLifecycle: BillingClientLifecycle? = null

    /**
     * Every platPid lookup reads this, so until it is assigned they all return null and purchase()
     * is always intercepted.
     */
    var productsConfig: TraderProductsRes? = null

    val isConfigLoaded: Boolean
        get() = productsConfig != null

    var purchaseStore: UserAssetsRes? = null

    /**
     * Only purchase() writes this, and it does so before the config check, so an intercepted
     * purchase still replaces the previous value.
     */
    internal var aipid: String? = null
        private set

    internal val enabled: Boolean = true

    internal var lastProductId: String = ""

    var adjustPayEventToken: String = ""

    /**
     * Turns a Gson tree into plain Kotlin values: objects become maps, arrays become lists and
     * null becomes null. A number with no fractional digits becomes a Long and any other number
     * becomes a Double, so "3" gives 3L, "1E+3" (scale -3) gives 1000L and "2.50" (scale 2) gives
     * 2.5.
     */
    private fun convertJsonElement(element: JsonElement): Any? {
        return when {
            element.isJsonNull -> null
            element.isJsonObject -> {
                element.asJsonObject.entrySet().associate { (k, v) ->
                    k to convertJsonElement(v)
                }
            }
            element.isJsonArray -> {
                element.asJsonArray.map { convertJsonElement(it) }
            }
            element.isJsonPrimitive -> {
                val prim = element.asJsonPrimitive
                when {
                    prim.isBoolean -> prim.asBoolean
                    prim.isNumber -> {
                        val decimal = prim.asBigDecimal
                        if (decimal.scale() <= 0)
                            decimal.toLong()
                        else
                            decimal.toDouble()
                    }
                    else -> prim.asString
                }
            }
            else -> element.asString
        }
    }

    /**
     * Falls back to returning the input string unchanged when it is not valid JSON or conversion
     * throws, so callers get either a converted value or the raw text.
     */
    fun parseJson(s: String): Any? = try {
        convertJsonElement(GsonProvider.gson.fromJson(s, JsonElement::class.java))
    } catch (_: Exception) {
        s
    }

    /**
     * Queries every platPid in the config from Play, splitting them into in-app and subscription
     * groups that run in parallel. It waits for both before building the details, and the callback
     * always reports success with code 0, carrying only the products for which details came back.
     */
    fun prefetchProductDetails(config: TraderProductsRes) {
        val allItems = config.products.orEmpty().flatMap { it.platProducts }
        if (allItems.isEmpty()) return

        LogUtil.d("layaSdk-Billing", "Pre-fetching ${allItems.size} product details from Google Play...")
        // a subscription product is queried as subs, everything else as in-app
        val inAppIds = allItems.filter { it.tp != ProductType.Subscription.value }.map { it.platPid }
        val subIds = allItems.filter { it.tp == ProductType.Subscription.value }.map { it.platPid }

        scope.launch {
            val queries = mutableListOf<Deferred<*>>()
            if (inAppIds.isNotEmpty()) {
                queries.add(async {
                    billingClientLifecycle?.queryProductDetailsSuspend(inAppIds.map { it to BillingClient.ProductType.INAPP })
                })
            }
            if (subIds.isNotEmpty()) {
                queries.add(async {
                    billingClientLifecycle?.queryProductDetailsSuspend(subIds.map { it to BillingClient.ProductType.SUBS })
                })
            }
            // Awaiting all the queries first matters because buildProductDetails reads details
            // through getProductDetails and returns null for a product with none.
            queries.forEach { it.await() }
            val results = allItems.mapNotNull { buildProductDetails(it.platPid) }
            LogUtil.d("layaSdk-Billing", "All product details pre-fetched. Total: ${results.size}")
            sendCallback("productDetailsUpdateCallback", true, 0, null, results)
        }
    }

    /**
     * Copies Play's product details into the SDK's own model, replacing absent offer lists, offer
     * tags and offer ids with empty values so callers never see null there. Returns null when the
     * lifecycle is unset or holds no details for platPid.
     */
    fun buildProductDetails(platPid: String): ProductDetails2? {
        val d = billingClientLifecycle?.getProductDetails(platPid) ?: return null
        return ProductDetails2().apply {
            name = d.name
            productId = d.productId
            productType = d.productType
            title = d.title
            description = d.description
            oneTimePurchaseOfferDetails = d.oneTimePurchaseOfferDetailsList?.map { o ->
                OneTimePurchaseOffer().apply {
                    priceAmountMicros = o.priceAmountMicros
                    formattedPrice = o.formattedPrice
                    priceCurrencyCode = o.priceCurrencyCode
                    offerTags = o.offerTags ?: emptyList()
                }
            } ?: emptyList()
            subscriptionOfferDetails = d.subscriptionOfferDetails?.map { s ->
                SubscriptionOffer().apply {
                    basePlanId = s.basePlanId
                    offerId = s.offerId ?: ""
                    offerToken = s.offerToken
                    offerTags = s.offerTags
                    pricingPhaseList = s.pricingPhases.pricingPhaseList.map { p ->
                        MutablePricingPhase().apply {
                            priceAmountMicros = p.priceAmountMicros
                            formattedPrice = p.formattedPrice
                            priceCurrencyCode = p.priceCurrencyCode
                            billingPeriod = p.billingPeriod
                            billingCycleCount = p.billingCycleCount
                            recurrenceMode = p.recurrenceMode
                        }
                    }
                }
            } ?: emptyList()
        }
    }

    /**
     * Returns the server code (pid) of the first product whose platform products include platPid.
     */
    fun findProductCode(platPid: String): Int? = productsConfig
        ?.products?.firstOrNull { it.platProducts.any { i -> i.platPid == platPid } }?.pid

    fun findProductItem(platPid: String): PlatProduct? = productsConfig
        ?.products?.flatMap { it.platProducts }?.firstOrNull { it.platPid == platPid }

    /**
     * Looks only at the first asset carrying the product's code, and needs both the consumable
     * type and a positive amount.
     */
    fun hasConsumablePurchase(platPid: String): Boolean {
        val code = findProductCode(platPid) ?: return false
        val asset = purchaseStore?.assets
            ?.firstOrNull { it.pid == code } ?: return false
        // product type 1 is a consumable
        return asset.productTp == 1 && asset.amount > 0
    }

    /**
     * Unlike isSubscriptionInGrace, this does not check the product type, and an expireAt of zero
     * or less counts as never expiring. With amount 1 and expireAt 0 it returns true, while the
     * grace check returns false.
     */
    fun isSubscriptionActive(platPid: String): Boolean {
        val code = findProductCode(platPid) ?: return false
        val asset = purchaseStore?.assets?.firstOrNull { it.pid == code }
        return asset != null && asset.amount > 0 &&
                (asset.expireAt <= 0L || System.currentTimeMillis() < asset.expireAt)
    }

    /**
     * A non-positive expireAt makes this false, since now is never below it.
     */
    fun isSubscriptionInGrace(platPid: String): Boolean {
        val code = findProductCode(platPid) ?: return false
        val now = System.currentTimeMillis()
        val asset = purchaseStore?.assets
            ?.firstOrNull { it.pid == code } ?: return false
        // product type 3 is a subscription
        return asset.productTp == 3 &&
                asset.amount > 0 &&
                now < asset.expireAt
    }

    /**
     * Takes a JSON array of objects with productId and an optional productType that defaults to
     * in-app. Blank ids are dropped, so [{"productId":"a"},{"productId":""}] queries only ("a",
     * INAPP). The try only covers parsing, because errors inside the launched coroutine go to the
     * scope's handler.
     */
    fun queryProductDetailsManually(paramsJson: String) {
        try {
            val listType = object : TypeToken<List<Map<String, String>>>() {}.type
            val rawParams: List<Map<String, String>> =
                Gson().fromJson<List<Map<String, String>>>(paramsJson, listType)

            val queries = rawParams.map { (it["productId"] ?: "") to (it["productType"] ?: BillingClient.ProductType.INAPP) }.filter { it.first.isNotBlank() }

            if (queries.isEmpty()) return

            scope.launch {
                // When billingClientLifecycle is null, the result becomes null and is turned into
                // an ERROR response, so the caller still gets a failure callback.
                val (billingResult, _) = billingClientLifecycle?.queryProductDetailsSuspend(queries)
                    ?: (null to null)
                val finalResult = billingResult ?: BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR).build()

                LogUtil.d("layaSdk-Billing", "Manual query complete. Code: ${finalResult.responseCode}")

                if (finalResult.responseCode == BillingResponseCode.OK) {
                    // Only ids that Play returned details for end up in the result list.
                    val results = queries.mapNotNull { (productId, _) -> buildProductDetails(productId) }
                    sendCallback("productDetailsUpdateCallback", true, BillingResponseCode.OK, null, results)
                } else {
                    sendCallback("productDetailsUpdateCallback", false, finalResult.responseCode, finalResult.debugMessage, null)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "Failed to parse manual query params: ${e.message}")
        }
    }

    /**
     * Does nothing without an activity. Otherwise it logs payment_start first, then either rejects
     * the purchase with code -3 or hands it to billingLifecycle.
     */
    fun purchase(activity: Activity?, platPid: String, aipid: String?) {
        if (activity == null) return
        this.aipid = aipid
        LogUtil.d("layaSdk-Billing", "purchase called: $platPid, aipid: $aipid")
        val startBundle = Bundle()
        startBundle.putString("state", "0")
        AnalyticsManager.logEventWithBundle("payment_start", startBundle)

        // This is true when the product is not in the config at all or its croExtraData is null or
        // blank, which blocks purchases made before the config has loaded.
        if (findProductItem(platPid)?.croExtraData.isNullOrBlank()) {
            LogUtil.e("layaSdk-Billing", "Purchase intercepted: Product configuration missing for $platPid. Ensure getTraderProducts() is successfully finished before purchase.")
            val msg = "Product configuration missing"
            val failBundle = Bundle()
            failBundle.putString("callback", "purchaseCallback")
            failBundle.putString("msg", msg)
            AnalyticsManager.logEventWithBundle("payment_fail", failBundle)
            sendCallback("purchaseCallback", false, -3, "$msg.", null)
            val initBundle = Bundle()
            initBundle.putInt("code", -3)
            initBundle.putString("msg", "$msg.")
            AnalyticsManager.logEventWithBundle("paymentInitBilling", initBundle)
            return
        }

        // Logs instead of throwing when billingLifecycle has not been assigned.
        billingLifecycle?.launchPurchase(activity, platPid)
            ?: LogUtil.e("layaSdk-Billing", "BillingSdk not initialized")
    }

    /**
     * Purchases go through this field, while product queries go through billingClientLifecycle, so
     * both must be assigned for the full flow to work.
     */
    var billingLifecycle: BillingLifecycle? = null

    /**
     * Every event carries the same four keys (result, code, msg and data), and a null message is
     * sent as an empty string.
     */
    fun sendCallback(event: String, result: Boolean, errorCode: Int = 0, message: String? = null, obj: Any? = null) {
        CallbackDispatcher.dispatch(event, mapOf("result" to result, "code" to errorCode, "msg" to (message ?: ""), "data" to obj))
    }
}
