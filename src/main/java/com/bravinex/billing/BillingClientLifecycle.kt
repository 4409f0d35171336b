/*
 * Connects the Play Billing client to a lifecycle owner. onCreate builds the client with
 * pending-purchase support and automatic reconnection, starts the connection and creates an empty
 * product cache. onDestroy ends the connection and drops both. Successful product detail queries
 * fill the cache by product id, and launchPurchaseFlow only works for products already in it, so
 * details must be queried before buying. Purchase outcomes arrive in onPurchasesUpdated and go to
 * the callback held in purchasesCallbackRef, while the callback queries also have suspend
 * wrappers.
 */
package com.bravinex.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.bravinex.util.LogUtil
import app.network.DeviceParams
import common.LocalStorage
import java.lang.ref.SoftReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BillingClientLifecycle(application: Application) : DefaultLifecycleObserver,
    BillingClientStateListener, PurchasesUpdatedListener {
    private val context: Context = application

    private var billingClient: BillingClient? = null

    /**
     * Keyed by product id. It is null before onCreate and after onDestroy, and then puts are
     * skipped. A repeated id replaces the older entry.
     */
    private var productDetailsMap: LinkedHashMap<String, ProductDetails>? = null

    /**
     * The soft reference lets the garbage collector clear a callback that nothing else holds
     * strongly. Once it is cleared or unset, purchase updates are only logged.
     */
    var purchasesCallbackRef: SoftReference<(BillingResult, List<Purchase>?) -> Unit>? = null

    /**
     * Resumes with exactly what queryPurchases hands its callback, so a disconnected client yields
     * SERVICE_DISCONNECTED with an empty list.
     */
    suspend fun queryPurchasesSuspend(
        productType: String,
    ): Pair<BillingResult, List<Purchase>> =
        suspendCoroutine { continuation ->
            queryPurchases(productType) { billingResult, purchaseList ->
                continuation.resume(Pair(billingResult, purchaseList))
            }
        }

    /**
     * Each pair is a product id and a product type, passed straight to queryProductDetails.
     */
    suspend fun queryProductDetailsSuspend(productWithTypes: List<Pair<String, String>>)
            : Pair<BillingResult, List<ProductDetails>?> =
        suspendCoroutine { continuation ->
            queryProductDetails(productWithTypes) { billingResult, detailsList ->
                continuation.resume(Pair(billingResult, detailsList))
            }
        }

    fun acknowledgePurchase(purchaseToken: String, onResult: (BillingResult) -> Unit) {
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build().let { params ->
            billingClient?.acknowledgePurchase(params) { billingResult ->
                onResult.invoke(billingResult)
            }
        }
    }

    /**
     * The callback also receives the token the client reports back, so callers can match each
     * consume result to its purchase.
     */
    fun consumePurchase(purchaseToken: String, onResult: (BillingResult, String) -> Unit) {
        LogUtil.d("layaSdk-Billing", "paymentProductConsume: token=${purchaseToken}")
        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build().let { params ->
            billingClient?.consumeAsync(params){billingResult, outToken ->
                onResult.invoke(billingResult, outToken)
            }
        }
    }

    fun queryProductDetails(
        paramsList: List<Pair<String, String>>,
        onResult: (BillingResult, List<ProductDetails>?) -> Unit
    ) {
        if (billingClient != null) {
            // A client that exists but is not connected gets a SERVICE_DISCONNECTED result at
            // once, with a null list, and no query is sent.
            if (!billingClient!!.isReady) {
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .build().also { billingResult ->
                        onResult.invoke(billingResult, null)
                    }
                return
            }
        }
        // One Product entry is built per pair, with first as the id and second as the type, for
        // example ("coins_100", "inapp").
        paramsList.map { pair ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(pair.first)
                .setProductType(pair.second)
                .build()
        }.also { productList ->
            LogUtil.d(
                "layaSdk-Billing",
                "paymentProductRequest: ${paramsList.map { it.first }}"
            )
            QueryProductDetailsParams.newBuilder().setProductList(productList).build().also { params ->
                billingClient?.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        productDetailsResult.productDetailsList.forEach {
                            productDetailsMap?.put(it.productId, it)
                        }
                    }
                    // The caller gets the returned list whatever the response code, so it must
                    // check the code itself.
                    onResult.invoke(billingResult, productDetailsResult.productDetailsList)
                }
            }
        }
    }

    fun queryPurchases(productType: String, onResult: (BillingResult, List<Purchase>) -> Unit) {
        if (billingClient != null) {
            // This mirrors queryProductDetails but passes emptyList instead of null, which keeps
            // the suspend wrapper's list non-null.
            if (!billingClient!!.isReady) {
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .build().also { billingResult ->
                        onResult.invoke(billingResult, emptyList())
                    }
                return
            }
        }
        QueryPurchasesParams.newBuilder().setProductType(productType).build().also { params ->
            billingClient?.queryPurchasesAsync(params) { billingResult, purchaseList ->
                onResult.invoke(billingResult, purchaseList)
            }
        }
    }

    fun launchPurchaseFlow(activity: Activity, product: String): BillingResult {
        // Unlike the query methods, a null client is also reported as SERVICE_DISCONNECTED here.
        if (billingClient == null || !billingClient!!.isReady) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient not ready").build()
        }
        // A finishing or destroyed activity gets ERROR, and the client is never asked to launch.
        if (activity.isFinishing || activity.isDestroyed) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Activity is finishing or destroyed").build()
        }
        // Only cached products can be bought. An id with no cached details falls through to
        // ITEM_UNAVAILABLE.
        productDetailsMap?.get(product)?.let { productDetails ->
            val productDetailsParamsList =
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                    setProductDetails(productDetails)
                    // Subscriptions need an offer token, so the first offer's token is used, and
                    // an empty string is passed when there are no offers.
                    if (productDetails.productType == BillingClient.ProductType.SUBS) {
                        productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken.let {
                            setOfferToken(it ?: "")
                        }
                    }
                }.build())
            // The value stored under "did" becomes the account id, with empty as its default, and
            // DeviceParams.loadDeviceId(true) becomes the profile id.
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setIsOfferPersonalized(true)
                .setObfuscatedAccountId(LocalStorage.getString("did", ""))
                .setObfuscatedProfileId(DeviceParams.loadDeviceId(true))
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            // The result only says whether the flow was launched. The purchase outcome arrives
            // later through onPurchasesUpdated.
            return billingClient?.launchBillingFlow(activity, billingFlowParams)
                ?: BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ERROR).build()
        } ?: return BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build()
    }

    fun getProductDetails(productId: String): ProductDetails? {
        return productDetailsMap?.get(productId)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Each onCreate builds a new client with this object as its purchase listener and with
        // automatic service reconnection turned on.
        billingClient = BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    //一次性产品的待处理支持
                    .enableOneTimeProducts()
                    //预付方案的待处理支持
                    .enablePrepaidPlans()
                    .build()
            )
            .enableAutoServiceReconnection().build()

        //判断我们是否连接到Google Play
        if (billingClient != null) {
            if (!billingClient!!.isReady) {
                //startConnection：启动与Google Play的设置连接
                billingClient?.startConnection(this)
            }
        }
        // The cache is created here, so product queries made before onCreate cannot store
        // anything.
        productDetailsMap = LinkedHashMap()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (billingClient != null) {
            // endConnection is only called on a ready client. Afterwards the fields are cleared,
            // so launchPurchaseFlow reports SERVICE_DISCONNECTED and getProductDetails returns
            // null.
            if (billingClient!!.isReady) {
                billingClient?.endConnection()
            }
        }
        billingClient = null
        productDetailsMap = null
    }

    /**
     * Only logs the result. Readiness is checked on each call through isReady instead of being
     * tracked here.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        LogUtil.d(
            "layaSdk-Billing",
            "paymentInitBilling: ${billingResult.responseCode} ${billingResult.debugMessage}"
        )
    }

    /**
     * Only logs. Reconnecting is left to the automatic reconnection set up in onCreate.
     */
    override fun onBillingServiceDisconnected() {
        LogUtil.d("layaSdk-Billing", "onBillingServiceDisconnected")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LogUtil.d("layaSdk-Billing", "paymentBillingCallback: ${billingResult.responseCode} ${billingResult.debugMessage}, orders: ${purchases?.map { it.orderId }}")
        // The nullable purchase list is passed through unchanged, and nothing happens when no
        // callback is held.
        purchasesCallbackRef?.get()?.invoke(billingResult, purchases)
    }
    companion object {
        /**
         * The field is volatile so that a write from one thread is seen by the others. This class
         * never assigns it itself.
         */
        @Volatile
        var instance: BillingClientLifecycle? = null
    }
}
