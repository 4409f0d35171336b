// Stand-in for the Google Play Billing client (the app store), for runs and tests here: only the
// members this project calls. It answers unpaid: product details come only from PlayCatalog, a
// billing flow ends in USER_CANCELED and no purchase is held, unless a test's own call says so.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = apply {
            Log.d(TAG, "enablePendingPurchases oneTime=${params.oneTimeProducts} prepaid=${params.prepaidPlans}")
        }
        fun enableAutoServiceReconnection() = apply { Log.d(TAG, "enableAutoServiceReconnection") }
        /**
         * Builds even without a listener or pending-purchase support, where Play Billing's builder
         * throws IllegalArgumentException.
         */
        fun build(): BillingClient {
            PlayCatalog.packageName = context.packageName
            return BillingClient(listener)
        }
    }

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        Log.d(TAG, "startConnection")
        // Always connects with OK after one main-looper turn and never calls
        // onBillingServiceDisconnected; Play Billing binds to the Play Store service, which can
        // fail or drop.
        post {
            isReady = true
            listener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        Log.d(TAG, "endConnection")
        isReady = false
    }

    /**
     * No call here checks isReady, so all of them answer before startConnection or after
     * endConnection, where Play Billing answers SERVICE_DISCONNECTED.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        Log.d(TAG, "queryProductDetailsAsync ${params.productList.map { "${it.productId}/${it.productType}" }}")
        val found = params.productList.mapNotNull { PlayCatalog.details(it.productId, it.productType) }
        post { listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val held = PlayCatalog.held(params.productType)
        Log.d(TAG, "queryPurchasesAsync ${params.productType}: ${held.map { it.orderId }}")
        post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.productDetailsParamsList.map { it.productDetails.productId }
        Log.d(TAG, "launchBillingFlow $ids account=${params.obfuscatedAccountId} profile=${params.obfuscatedProfileId} personalized=${params.isOfferPersonalized}")
        // No purchase screen is shown. The flow ends with the one ending that endNextFlowWith
        // queued, or else with USER_CANCELED, and the returned result is always OK.
        val ending = PlayCatalog.takeNextFlow()
        post {
            if (ending == null) {
                listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            } else {
                val (code, purchase) = ending
                if (purchase.accountIdentifiers == null) {
                    purchase.accountIds(params.obfuscatedAccountId, params.obfuscatedProfileId)
                }
                listener?.onPurchasesUpdated(result(code), mutableListOf(purchase))
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (PlayCatalog.consume(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        Log.d(TAG, "consumeAsync ${params.purchaseToken}: $code")
        post { listener.onConsumeResponse(result(code), params.purchaseToken) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = if (PlayCatalog.acknowledge(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        Log.d(TAG, "acknowledgePurchase ${params.purchaseToken}: $code")
        post { listener.onAcknowledgePurchaseResponse(result(code)) }
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        internal const val TAG = "PlayBilling"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var responseCode = 0
        private var debugMessage = ""
        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }

    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
