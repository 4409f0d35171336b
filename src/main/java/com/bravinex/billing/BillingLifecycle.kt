/*
 * Drives Google Play purchases from launch to delivery. It launches the billing flow, querying
 * product details first when none are cached, and receives purchase updates. Each purchase is sent
 * encrypted to the backend for verification, the backend transaction state is polled, and the
 * purchase is then consumed or acknowledged and reported to analytics. Backend calls run as
 * main-thread coroutines, and failed steps are retried through delayed main-looper Handler
 * messages, with each kind capped at five tries in retryCounts. verifyPurchases marks products in
 * verifyingProducts and croIds in stateCheckingIds, which suppresses per-purchase callbacks so one
 * completion hook runs per product instead.
 */
package com.bravinex.billing

import crypto.CryptoHelper
import analytics.AdjustHelper
import analytics.AnalyticsManager
import analytics.AppsFlyerHelper
import analytics.TikTokHelper
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ads.FirebaseAdLogger
import app.billing.CallbackDispatcher
import app.network.ApiCalls
import app.network.DeviceParams
import app.sdk.support.GsonProvider
import app.sdk.support.logPostCurl
import billing.PricingPhase
import billing.ProductType
import billing.TransactionStateRes
import billing.VerifyResponse
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Observes a lifecycle to attach and detach itself from purchase updates, and serves as its own
 * Handler callback for delayed retries; the private constructor means instances come only from the
 * factory.
 */
class BillingLifecycle private constructor(
    private val billingClient: BillingClientLifecycle
) : DefaultLifecycleObserver, Handler.Callback {

    /**
     * Lazily creates one shared instance with double-checked locking; the first call's
     * BillingClientLifecycle is kept, and later calls return that same instance and ignore their
     * argument.
     */
    class BillingLifecycleFactory {
        /**
         * Volatile so that a thread reading outside the lock sees the fully built instance.
         */
        @Volatile
        private var instance: BillingLifecycle? = null

        fun getInstance(billingClientLifecycle: BillingClientLifecycle): BillingLifecycle {
            return instance ?: synchronized(this) {
                instance ?: BillingLifecycle(billingClientLifecycle).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage and every scheduled retry run on the main thread;
     * message what 1, 2 and 3 select verify, transaction-state and finalize retries.
     */
    private val handler = Handler(Looper.getMainLooper(), this)
    /**
     * SupervisorJob keeps one failed verification coroutine from cancelling the others, and
     * CoroutineErrorHandler logs anything left uncaught.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineErrorHandler(CoroutineExceptionHandler))

    /**
     * Product id of the most recently launched flow; only the ITEM_ALREADY_OWNED branch reads it,
     * to find the owned purchase when the result does not carry one.
     */
    private var currentProductId: String? = null

    /**
     * Key for every CryptoHelper encrypt and decrypt call in verification; it stays empty until a
     * caller assigns it.
     */
    var cryptoKey = ""

    /**
     * Latest purchase per product id; retry messages carry only the product id and are resolved
     * here, so a newer purchase of the same product replaces the older one.
     */
    private val purchasesByProduct = mutableMapOf<String, Purchase>()
    /**
     * Purchases that arrived before BillingSdk config was loaded; processPendingPurchases drains
     * them.
     */
    private val pendingPurchases = mutableSetOf<Purchase>()
    /**
     * One counter map shared by three retry kinds: token hash for verification, token hash + 1 for
     * consume or acknowledge, and croId hash for transaction-state polling.
     */
    private val retryCounts = mutableMapOf<Int, Int>()

    /**
     * Product ids in a running verifyPurchases batch; while an id is present, its failure
     * callbacks are suppressed.
     */
    private val verifyingProducts = mutableSetOf<String>()
    /**
     * Batch completion hook per product id; each is removed as it is invoked, so it fires at most
     * once.
     */
    private val pendingCallbacks = mutableMapOf<String, () -> Unit>()

    // 批量验证中的 croId，不再单独回调 purchaseCallback
    private val stateCheckingIds = mutableSetOf<String>()

    /**
     * Products found through the already-owned path; finalizePurchase consumes these even when
     * already acknowledged, so the item can be bought again.
     */
    private val forceConsumeIds = mutableSetOf<String>()
    companion object {
        val factory = BillingLifecycleFactory()

        // Builds the payload map: msg null becomes an empty string, data is always null, and each
        // optional key is added only when non-null. It dispatches the map under the method name,
        // then logs a Firebase event with that same name carrying result, code and msg.
        fun sendCallback(
            method: String,
            result: Boolean,
            code: Int      = 0,
            msg: String?   = null,
            croId: String? = null,
            count: Int?    = null,
            platPid: String? = null,
            orderId: String? = null,
            test: Boolean? = null,
            aipid: String?    = null
        ) {
            LogUtil.d(
                "layaSdk-Billing",
                "sendCallback,\nmethod:$method\nresult:$result\ncode:$code\nmsg:$msg"
            )
            val data = mutableMapOf<String, Any?>(
                "result" to result,
                "code" to code,
                "msg" to (msg ?: ""),
                "data" to null
            ).apply {
                croId?.let { put("croId", it) }
                count?.let { put("count", it) }
                platPid?.let { put("platPid", it) }
                orderId?.let { put("orderId", it) }
                test?.let { put("test", it) }
                aipid?.let { put("aipid", it) }
            }

            CallbackDispatcher.dispatch(method, data)

            FirebaseAdLogger.logEvent(method, Bundle().apply {
                putBoolean("result", result)
                putInt("code", code)
                putString("msg", msg)
            })
        }

    }

    /**
     * Launches at once when details are cached. Otherwise it tries an INAPP query, then a SUBS
     * query, and launches on the first OK result with a non-empty list.
     */
    fun launchPurchase(activity: Activity, platPid: String) {
        if (billingClient.getProductDetails(platPid) != null) {
            LogUtil.d("layaSdk-Billing", "Launch purchase flow: $platPid")
            launchBillingFlow(activity, platPid)
        } else {
            LogUtil.d("layaSdk-Billing", "ProductDetails not cached for $platPid, querying first...")
            billingClient.queryProductDetails(listOf(platPid to BillingClient.ProductType.INAPP)) { inappResult, inappList ->
                if (inappResult.responseCode == BillingResponseCode.OK && !inappList.isNullOrEmpty()) {
                    LogUtil.d("layaSdk-Billing", "Query ProductDetails OK (INAPP): $platPid")
                    launchBillingFlow(activity, platPid)
                } else {
                    LogUtil.d("layaSdk-Billing", "INAPP return code ${inappResult.responseCode}, trying SUBS: $platPid")
                    // The SUBS fallback also runs when the INAPP query fails, not only when it
                    // returns no products.
                    billingClient.queryProductDetails(listOf(platPid to BillingClient.ProductType.SUBS)) { subsResult, subsList ->
                        if (subsResult.responseCode == BillingResponseCode.OK && !subsList.isNullOrEmpty()) {
                            LogUtil.d("layaSdk-Billing", "Query ProductDetails OK (SUBS): $platPid")
                            launchBillingFlow(activity, platPid)
                        } else {
                            val errorMsg = "Product not found: $platPid"
                            LogUtil.e("layaSdk-Billing", "$errorMsg (Last Code: ${subsResult.responseCode})")
                            // The callback code is ITEM_UNAVAILABLE whatever the SUBS query
                            // returned; the real code appears only in the log.
                            sendCallback("purchaseCallback", false, code = BillingResponseCode.ITEM_UNAVAILABLE, msg = errorMsg)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records currentProductId before launching, so a later ITEM_ALREADY_OWNED result can be
     * traced back to this product.
     */
    private fun launchBillingFlow(activity: Activity, productId: String) {
        currentProductId = productId

        val productDetails = billingClient.getProductDetails(productId)
        // The price in units is micros / 1,000,000, taken from the first phase of the first
        // subscription offer or from the one-time offer. For example, 1990000 gives 1.99, and
        // missing details give 0.
        val price = (if (productDetails?.productType == BillingClient.ProductType.SUBS) {
            productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros ?: 0L
        } else {
            productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
        }) / 1000000f

        val bundle = Bundle().apply {
            putFloat("price", price)
            putString("product_id", productId)
            putInt("plat", 1)
            putString("plat_alias", "GooglePlay")
            putInt("code", 0)
        }
        AnalyticsManager.logEventWithBundle("paymentInitBilling", bundle)

        // Only a launch failure is reported here; the purchase outcome arrives later through
        // handlePurchasesUpdated.
        val result = billingClient.launchPurchaseFlow(activity, productId)
        if (result.responseCode == BillingResponseCode.OK) {
            LogUtil.d("layaSdk-Billing", "Google Play billing flow launched successfully for $productId")
        } else {
            val msg = result.debugMessage
            LogUtil.e("layaSdk-Billing", "Launch billing flow failed: $msg (Code: ${result.responseCode})")
            sendCallback("purchaseCallback", false, code = result.responseCode, msg = msg)
        }
    }

    /**
     * Receives Play purchase updates through the reference set in onCreate. The analytics event is
     * logged for every purchase before the response code is examined.
     */
    private fun handlePurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        purchases?.forEach {
            val bundle = Bundle().apply {
                putString("order_id", it.orderId)
                putString("product_id", it.products.firstOrNull() ?: "")
                putInt("code", result.responseCode)
            }
            AnalyticsManager.logEventWithBundle("paymentBillingCallback", bundle)
        }

        when (result.responseCode) {
            BillingResponseCode.OK -> {
                LogUtil.d("layaSdk-Billing", "onPurchasesUpdated: OK, count=${purchases?.size ?: 0}")
                purchases?.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // Already acknowledged purchases are skipped, and only unacknowledged
                            // PURCHASED ones go to server verification; other purchase states fall
                            // through with no action.
                            if (!purchase.isAcknowledged) {
                                LogUtil.d("layaSdk-Billing", "Purchase successful: ${purchase.products}, orderId: ${purchase.orderId}. Starting server verification...")
                                verifyPurchaseWithServer(purchase)
                            }
                        }
                        Purchase.PurchaseState.PENDING -> {
                            LogUtil.d("layaSdk-Billing", "Purchase pending: ${purchase.products}")
                            Log.d("layaSdk-Billing", "支付处理中")
                            // Code -2 tells the game that payment is pending; the same purchase
                            // can come back through this method once it reaches PURCHASED.
                            sendCallback("purchaseCallback", false, code = -2, msg = "Payment Pending", orderId = purchase.orderId)
                        }
                    }
                }
            }
            // The game first gets a failure callback with the first purchase's order id, if any,
            // and then a background re-verification is attempted for currentProductId.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LogUtil.w("layaSdk-Billing", "Item already owned, triggering re-verification")
                // 支付回调并返回 orderId，通知游戏本地补单
                val currentOrderId = purchases?.firstOrNull()?.orderId
                sendCallback("purchaseCallback", false, code = BillingResponseCode.ITEM_ALREADY_OWNED, msg = "Restoring order", orderId = currentOrderId)
                // 触发服务器验证机制，进行后台补单处理
                verifyAlreadyOwnedPurchase(currentProductId)
            }
            BillingResponseCode.USER_CANCELED -> {
                LogUtil.w("layaSdk-Billing", "User canceled the purchase")
                Log.d("layaSdk-Billing", "支付取消")
                sendCallback("purchaseCallback", false, code = BillingResponseCode.USER_CANCELED, msg = "User Canceled")
            }
            else -> {
                LogUtil.e("layaSdk-Billing", "onPurchasesUpdated error: ${result.responseCode} ${result.debugMessage}")
                Log.d("layaSdk-Billing", "支付失败")
                sendCallback("purchaseCallback", false, code = result.responseCode, msg = result.debugMessage)
            }
        }
    }

    /**
     * A blank id fails at once. Otherwise it searches INAPP purchases, then SUBS, and marks a
     * found product for forced consumption before verifying it.
     */
    private fun verifyAlreadyOwnedPurchase(productId: String?) {
        if (productId.isNullOrBlank()) {
            LogUtil.e("layaSdk-Billing", "verifyAlreadyOwnedPurchase: platPid is null")
            sendCallback("purchaseCallback", false, code = BillingResponseCode.ITEM_ALREADY_OWNED, msg = "Owned purchase not found")
            return
        }

        queryPurchasesByType(BillingClient.ProductType.INAPP, productId) { foundPurchase ->
            if (foundPurchase != null) {
                LogUtil.d("layaSdk-Billing", "Found owned purchase (INAPP): $productId, orderId: ${foundPurchase.orderId}, start verification")
                foundPurchase.products.firstOrNull()?.let { forceConsumeIds.add(it) }
                verifyPurchaseWithServer(foundPurchase)
            } else {
                queryPurchasesByType(BillingClient.ProductType.SUBS, productId) { foundSubsPurchase ->
                    if (foundSubsPurchase != null) {
                        LogUtil.d("layaSdk-Billing", "Found owned purchase (SUBS): $productId, orderId: ${foundSubsPurchase.orderId}, start verification")
                        foundSubsPurchase.products.firstOrNull()?.let { forceConsumeIds.add(it) }
                        verifyPurchaseWithServer(foundSubsPurchase)
                    } else {
                        LogUtil.e("layaSdk-Billing", "Owned purchase not found in GP: $productId")
                        sendCallback("purchaseCallback", false, code = BillingResponseCode.ITEM_ALREADY_OWNED, msg = "Owned purchase not found", platPid = productId)
                    }
                }
            }
        }
    }

    /**
     * Passes on the first PURCHASED purchase whose product list contains the id; a failed query
     * passes null, the same as not found.
     */
    private fun queryPurchasesByType(productType: String, productId: String, callback: (Purchase?) -> Unit) {
        billingClient.queryPurchases(productType) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                val foundPurchase = purchasesList.find { purchase ->
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.products.contains(productId)
                }
                callback(foundPurchase)
            } else {
                LogUtil.e("layaSdk-Billing", "queryPurchases($productType) failed: ${billingResult.responseCode}")
                callback(null)
            }
        }
    }

    /**
     * Builds the encrypted verify request, posts it, and branches on the backend answer. A
     * purchase with no product id is dropped silently. Every path that ends verification for a
     * product releases its batch hook, so verifyPurchases cannot wait forever on that path.
     */
    private fun verifyPurchaseWithServer(purchase: Purchase) {
        val productId = purchase.products.firstOrNull() ?: return
        val productDetails = billingClient.getProductDetails(productId)

        val isSubs = productDetails?.productType == BillingClient.ProductType.SUBS

        // For subscriptions, originalJson is combined with a JSON array of the first offer's
        // pricing phases (null when there are none) before encryption; one-time purchases encrypt
        // originalJson alone.
        val platData = if (isSubs) {
            val phases = productDetails
                ?.subscriptionOfferDetails
                ?.firstOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                ?.takeIf { it.isNotEmpty() }
                ?.map { phase ->
                    PricingPhase(
                        priceAmountMicros  = phase.priceAmountMicros,
                        priceCurrencyCode  = phase.priceCurrencyCode,
                        billingPeriod      = phase.billingPeriod,
                        billingCycleCount  = phase.billingCycleCount,
                        recurrenceMode     = phase.recurrenceMode,
                    )
                }
                ?.let { GsonProvider.gson.toJson(it) }
            val platData = CryptoHelper.buildPlatData(purchase.originalJson, phases)
            CryptoHelper.encrypt(platData, cryptoKey)
        } else {
            CryptoHelper.encrypt(purchase.originalJson, cryptoKey)
        }

        // Stored before any early return so that delayed retries can find the purchase again by
        // product id.
        purchasesByProduct[productId] = purchase
        val productItem = BillingSdk.findProductItem(productId)
        var encryptedCroExtra = productItem?.croExtraData ?: ""
        // Blank extra data before config loads queues the purchase for processPendingPurchases and
        // releases the batch hook. Blank extra data after config loads aborts with code -3.
        if (encryptedCroExtra.isBlank()) {
            if (!BillingSdk.isConfigLoaded) {
                LogUtil.d("layaSdk-Billing", "Config not loaded yet. Queuing purchase for later verification: $productId")
                pendingPurchases.add(purchase)
                pendingCallbacks.remove(productId)?.invoke()
                return
            }
            LogUtil.e("layaSdk-Billing", "Critical Error: croExtraData is empty for $productId. Verification aborted to prevent invalid server requests. Ensure getTraderProducts() succeeded.")
            // The -3 callback goes out only for purchases outside a batch; batch members end
            // through their hook instead.
            if (!verifyingProducts.contains(productId)) {
                sendCallback("purchaseCallback", false, code = -3, msg = "Verification parameters missing.", platPid = productId, orderId = purchase.orderId)
            }
            verifyingProducts.remove(productId)
            pendingCallbacks.remove(productId)?.invoke()
            return
        }
        // Decrypts the product's extra data, adds aipid when set and the client_deliver flag, then
        // re-encrypts; on any exception the original encrypted extra data is sent unchanged.
        try {
            val decryptedStr = CryptoHelper.decrypt(encryptedCroExtra, cryptoKey)
            val jsonObj = GsonProvider.gson.fromJson(decryptedStr, JsonObject::class.java)

            // 向后端验证传递aipid
            val aipidVal = BillingSdk.aipid
            if (aipidVal != null) {
                jsonObj.addProperty("aipid", aipidVal)
            }
            jsonObj.addProperty("client_deliver", BillingSdk.enabled)

            encryptedCroExtra = CryptoHelper.encrypt(jsonObj.toString(), cryptoKey)
        } catch (e: Exception) {
            LogUtil.e("layaSdk-Billing", "extraDataJson error: ${e.message}")
        }

        // extra_data2 carries product id, order id and the current time in milliseconds, encrypted
        // apart from extra_data.
        val time2 = System.currentTimeMillis()

        val extraData2Json = GsonProvider.gson.toJson(mapOf(
            "platPid" to productId,
            "orderId" to purchase.orderId,
            "time2" to time2
        ))

        val encryptedExtraData2 = CryptoHelper.encrypt(extraData2Json, cryptoKey)

        val params = mutableMapOf(
            "plat" to "1",
            "plat_data" to platData,
            "extra_data" to encryptedCroExtra,
            "extra_data2" to encryptedExtraData2
        )
        LogUtil.d("layaSdk-Billing", "Verify request: productId=$productId, params=${GsonProvider.gson.toJson(params)}")
        // Subscriptions go to the v2 subscription endpoint and everything else to v1 verify; the
        // same choice selects the ApiCalls method below.
        val verifyPath = if (isSubs) "api/v2/verify_sub" else "api/v1/verify"
        logPostCurl("layaSdk-Billing", verifyPath, params)

        scope.launch {
            try {
                val res = if (isSubs) ApiCalls.verifySubscription(params) else ApiCalls.verifyOrder(params)
                val vRes = res.data as VerifyResponse?

                if (res.code == 0 && vRes != null) {
                    val croId = vRes.croId
                    val isPurchased = vRes.purchased
                    val isPending = vRes.pending
                    val test = vRes.test

                    LogUtil.d("layaSdk-Billing", "Verify success: $productId, croId: $croId, purchased: $isPurchased, pending: $isPending, test: $test")

                    // Batch membership is read after the response arrives and decides whether
                    // failures are reported per purchase.
                    val isForeground = verifyingProducts.contains(productId)

                    // Purchased or pending: the croId-keyed counter is cleared so polling gets a
                    // fresh five tries, batch croIds are marked, and polling starts. The batch
                    // hook is released now, not when the state is later confirmed.
                    if (isPurchased == true || isPending == true) {
                        retryCounts.remove(croId?.hashCode() ?: 0)
                        if (isForeground) {
                            croId?.let { stateCheckingIds.add(it) }
                        }
                        // A null croId becomes an empty string, which queryTransactionState
                        // ignores, so no polling happens.
                        queryTransactionState(croId ?: "", productId, test)

                        verifyingProducts.remove(productId)
                        pendingCallbacks.remove(productId)?.invoke()
                    }

                    // Only purchased results are finalized; pending ones wait for polling. The
                    // consume-retry counter is reset first.
                    if (isPurchased == true) {
                        // 验证成功后清除重试计数
                        retryCounts.remove(purchase.purchaseToken.hashCode() + 1)
                        finalizePurchase(purchase)
                    } else if (isPending == false && isPurchased == false) {
                        LogUtil.e("layaSdk-Billing", "Verify result: Purchased/Pending are both false.")
                        if (!isForeground) {
                            sendCallback("purchaseCallback", false, code = -1, msg = "Verify failed", platPid = productId, orderId = purchase.orderId)
                        }
                        verifyingProducts.remove(productId)
                        pendingCallbacks.remove(productId)?.invoke()
                    }
                } else {
                    val errorMsg = "Verify error: ${res.code}"
                    LogUtil.e("layaSdk-Billing", errorMsg)
                    // A non-zero code or a missing body counts as a failure and goes through the
                    // five-try verify retry.
                    retryVerifyPurchase(purchase, errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = "Verify exception: ${e.message}"
                LogUtil.e("layaSdk-Billing", errorMsg)
                retryVerifyPurchase(purchase, errorMsg)
            }
        }
    }


    /**
     * Called once config is available. Each purchase is removed from the set before it is verified
     * again.
     */
    internal fun processPendingPurchases() {
        if (pendingPurchases.isNotEmpty()) {
            LogUtil.d("layaSdk-Billing", "Config loaded. Processing ${pendingPurchases.size} pending purchases...")
            val iterator = pendingPurchases.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                iterator.remove()
                verifyPurchaseWithServer(p)
            }
        }
    }

    /**
     * Verifies a batch and calls onAllDone once every product's hook has run. Purchases with no
     * product are skipped, and an empty batch completes immediately. All hooks are registered
     * before the first request, so a hook that fires early cannot see an incomplete count.
     */
    internal fun verifyPurchases(purchases: List<Purchase>, onAllDone: () -> Unit) {
        val validPurchases = purchases.filter { it.products.firstOrNull() != null }
        if (validPurchases.isEmpty()) {
            onAllDone()
            return
        }
        // With three purchases, the hooks bring the counter to 2, 1 and 0, and onAllDone runs on
        // the third.
        val remaining = AtomicInteger(validPurchases.size)
        validPurchases.forEach { purchase ->
            val productId = purchase.products.last()
            verifyingProducts.add(productId)
            pendingCallbacks[productId] = {
                if (remaining.decrementAndGet() == 0) {
                    LogUtil.d("layaSdk-Billing", "verifyPurchases all done, count: ${validPurchases.size}")
                    onAllDone()
                }
            }
        }
        validPurchases.forEach { verifyPurchaseWithServer(it) }
    }

    /**
     * A product counts as consumable only when its BillingSdk item has the Consumable type and
     * Play does not list it as SUBS; products with no item are acknowledged instead.
     */
    private fun finalizePurchase(purchase: Purchase) {
        val productId = purchase.products.firstOrNull() ?: return

        val details = billingClient.getProductDetails(productId)
        val productItem = BillingSdk.findProductItem(productId)
        val isConsumable = productItem != null && productItem.tp == ProductType.Consumable.value

        // 逻辑 1：一次性商品 (Consumable)
        if (details?.productType != BillingClient.ProductType.SUBS && isConsumable) {
            // remove both reports the mark and clears it, so a forced consume happens only once
            // per marking.
            val forceConsume = forceConsumeIds.remove(productId)

            // An acknowledged consumable without the force mark is left as is.
            if (!purchase.isAcknowledged || forceConsume) {
                LogUtil.d("layaSdk-Billing", "Finalizing Consumable Product (consume): $productId, forceConsume: $forceConsume")
                // A failed consume schedules a retry of the whole finalizePurchase step.
                billingClient.consumePurchase(purchase.purchaseToken) { consumeResult, _ ->
                    val bundle = Bundle().apply {
                        putString("order_id", purchase.orderId)
                        putString("product_id", productId)
                        putInt("code", consumeResult.responseCode)
                    }
                    AnalyticsManager.logEventWithBundle("paymentProductConsume", bundle)

                    if (consumeResult.responseCode == BillingResponseCode.OK) {
                        LogUtil.d("layaSdk-Billing", "Product consumed success: $productId")
                    } else {
                        LogUtil.e("layaSdk-Billing", "Product consumed failed: $productId (Code: ${consumeResult.responseCode})")
                        scheduleConsumeRetry(purchase)
                    }
                }
            }

        // 逻辑 2：订阅或非消耗品
        } else {
            // Subscriptions and non-consumables are acknowledged only if they are not yet
            // acknowledged; the analytics event name is shared with the consume branch.
            if (!purchase.isAcknowledged) {
                val typeStr = if (details?.productType == BillingClient.ProductType.SUBS) "Subscription" else "Non-Consumable"
                LogUtil.d("layaSdk-Billing", "Finalizing $typeStr (acknowledge): $productId")
                billingClient.acknowledgePurchase(purchase.purchaseToken) { billingResult ->
                    val bundle = Bundle().apply {
                        putString("order_id", purchase.orderId)
                        putString("product_id", productId)
                        putInt("code", billingResult.responseCode)
                    }
                    AnalyticsManager.logEventWithBundle("paymentProductConsume", bundle)

                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        LogUtil.d("layaSdk-Billing", "$typeStr acknowledged success: $productId")
                    } else {
                        LogUtil.e("layaSdk-Billing", "$typeStr acknowledged failed: $productId (Code: ${billingResult.responseCode})")
                        scheduleConsumeRetry(purchase)
                    }
                }
            }
        }
    }

    /**
     * Counts from 0 to 4 schedule a retry, so verification is retried up to five times, 3 s apart;
     * the sixth failure gives up. The message carries only the product id, which handleMessage
     * looks up in purchasesByProduct.
     */
    private fun retryVerifyPurchase(purchase: Purchase, reason: String) {
        val hash = purchase.purchaseToken.hashCode()
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            LogUtil.w("layaSdk-Billing", "Retry verify (${count + 1}/5) for ${purchase.products}")
            val msg = handler.obtainMessage(1, purchase.products.firstOrNull())
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            val pId = purchase.products.firstOrNull()
            LogUtil.e("layaSdk-Billing", "Verify max retry reached for $pId")

            // The final failure callback goes out only for purchases outside a batch, and the
            // batch hook is released either way.
            if (!verifyingProducts.contains(pId)) {
                sendCallback("purchaseCallback", false, code = -1, msg = "Verify Max Retry: $reason", orderId = purchase.orderId)
            }

            if (pId != null) {
                verifyingProducts.remove(pId)
                pendingCallbacks.remove(pId)?.invoke()
            }
        }
    }

    /**
     * The +1 offset keeps the consume count apart from the verify count for the same token.
     * Message 3 re-runs finalizePurchase, and after five tries the failure is only logged.
     */
    private fun scheduleConsumeRetry(purchase: Purchase) {
        val hash = purchase.purchaseToken.hashCode() + 1
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            val msg = handler.obtainMessage(3, purchase.products.firstOrNull())
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            LogUtil.e("layaSdk-Billing", "Consume max retry reached for ${purchase.products.firstOrNull()}")
        }
    }

    /**
     * Polls again after 3 s, up to five times per croId. After that, the failure callback goes out
     * unless the croId belongs to a batch, and the croId mark is removed either way.
     */
    private fun queueTransactionStateQuery(croId: String, platPid: String?, test: Boolean?) {
        val hash = croId.hashCode()
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            val msg = handler.obtainMessage(2, Triple(croId, platPid, test))
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            LogUtil.e("layaSdk-Billing", "TransactionState max retry reached for $croId")
            val orderId = platPid?.let { purchasesByProduct[it]?.orderId }

            if (!stateCheckingIds.contains(croId)) {
                sendCallback("purchaseCallback", false, code = -1, msg = "Query Transaction State Max Retry", platPid = platPid, orderId = orderId, test = test)
            }
            stateCheckingIds.remove(croId)
        }
    }

    /**
     * Always returns true so that every message counts as handled. A null or mistyped payload is
     * dropped, and so is a retry whose product is missing from purchasesByProduct, for example
     * after onDestroy.
     */
    override fun handleMessage(msg: Message): Boolean {
        val payload = msg.obj ?: return true
        when (msg.what) {
            1 -> {
                val pId = payload as? String ?: return true
                purchasesByProduct[pId]?.let { verifyPurchaseWithServer(it) }
            }
            2 -> {
                val req = payload as? Triple<*, *, *> ?: return true
                queryTransactionState(req.first as String, req.second as String?, req.third as Boolean?)
            }
            3 -> {
                val pId = payload as? String ?: return true
                purchasesByProduct[pId]?.let { finalizePurchase(it) }
            }
        }
        return true
    }

    /**
     * A blank croId is a no-op. An unconfirmed or failed state is polled again; a confirmed state
     * is reported to Firebase, Adjust, AppsFlyer and TikTok before the success callback.
     */
    private fun queryTransactionState(croId: String, platPid: String?, test: Boolean?) {
        if (croId.isBlank()) return

        LogUtil.d("layaSdk-Billing", "Query transaction state start: $croId")
        scope.launch {
            try {
                val path = "api/v1/transaction_state"
                val params = mapOf("croid" to croId)
                logPostCurl("layaSdk-Billing", path, params)

                val res = ApiCalls.getTransactionState(croId)

                val code = res.code
                val state = res.data as TransactionStateRes?
                val ok = state?.ok

                val currentClientDeliver = BillingSdk.enabled
                LogUtil.d("layaSdk-Billing", "checkTransactionState response: code=$code, ok=$ok, croId=$croId, clientDeliver=$currentClientDeliver")
                if (code != 0 || ok != true) {
                    LogUtil.w("layaSdk-Billing", "Transaction state not confirmed yet: $croId")
                    queueTransactionStateQuery(croId, platPid, test)
                    return@launch
                }
                LogUtil.d("layaSdk-Billing", "Transaction state confirmed: $croId")
                Log.d("layaSdk-Billing", "支付成功")

                // The order id comes from the stored purchase, or is empty if none is stored;
                // missing product details give a price of 0 and currency USD.
                val pIdNonNull = platPid ?: ""
                val orderId = purchasesByProduct[pIdNonNull]?.orderId ?: ""
                val details = billingClient.getProductDetails(pIdNonNull)

                val isSub = details?.productType == BillingClient.ProductType.SUBS
                val rawPriceMicros = if (isSub) details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros ?: 0L else details?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
                // Micros to units, for example 4990000 becomes 4.99.
                val priceAmount = rawPriceMicros / 1000000.0
                val currencyCode = if (isSub) details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode ?: "USD" else details?.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "USD"

                Log.d("layaSdk-Billing", "Firebase purchase")
                val p = Bundle().apply {
                    putString("transaction_id", orderId)
                    putString("currency", currencyCode)
                    putDouble("value", priceAmount)
                    putString("item_category", "iap")
                    putString("item_id", pIdNonNull)
                }
                FirebaseAdLogger.logEvent("purchase", p)

                // Adjust 打点
                val eventToken = BillingSdk.adjustPayEventToken
                // The Adjust event is sent only when a pay event token is configured.
                if (eventToken.isNotBlank()) {
                    Log.d("layaSdk-Billing", "Adjust purchase,eventToken:$eventToken \nrevenue$priceAmount \ncurrency$currencyCode \norderId$orderId \nproductId$pIdNonNull")
                    val adjustEvent = AdjustEvent(eventToken)
                    adjustEvent.setRevenue(priceAmount, currencyCode)
                    adjustEvent.setOrderId(orderId)
                    adjustEvent.setProductId(pIdNonNull)
                    AdjustHelper.reportEvent(adjustEvent)
                }

                AppsFlyerHelper.logPurchase(currencyCode, orderId, pIdNonNull)
                TikTokHelper.reportPurchase(priceAmount, currencyCode, orderId, pIdNonNull)

                // Batch croIds get no individual success callback; the mark is removed after the
                // check.
                if (!stateCheckingIds.contains(croId)) {
                    sendCallback("purchaseCallback", true, croId = croId, platPid = platPid, orderId = orderId, test = test, aipid = BillingSdk.aipid)
                }
                stateCheckingIds.remove(croId)

            } catch (e: Exception) {
                // Any exception, such as a network error, counts toward the same five-try polling
                // cap.
                queueTransactionStateQuery(croId, platPid, test)
            }
        }
    }


    /**
     * Registers handlePurchasesUpdated as the purchase-update receiver, held through a
     * SoftReference.
     */
    override fun onCreate(owner: LifecycleOwner) {
        billingClient.purchasesCallbackRef = SoftReference(::handlePurchasesUpdated)
    }

    /**
     * Drops every scheduled retry message and clears the stored purchases and retry counts; the
     * coroutine scope and the other sets are left untouched.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacksAndMessages(null)
        purchasesByProduct.clear()
        retryCounts.clear()
    }

    /**
     * Restores outstanding purchases. A profile id on a purchase that differs from the stored
     * device id replaces it. The count of PURCHASED, unacknowledged purchases is reported first,
     * and then each one is verified individually rather than as a batch.
     */
    internal fun queryPurchases(productType: String) {
        billingClient.queryPurchases(productType) { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                purchases.forEach { purchase ->
                    val serverId = purchase.accountIdentifiers?.obfuscatedProfileId
                    if (serverId != null && serverId != DeviceParams.getDeviceId()) {
                        DeviceParams.saveDeviceId(serverId)
                    }
                }
                val unacknowledged = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                LogUtil.d("layaSdk-Billing", "Query complete. Found ${unacknowledged.size} unacknowledged purchases.")
                sendCallback("queryPurchasesCallback", true, count = unacknowledged.size)
                unacknowledged.forEach { purchase ->
                    LogUtil.d("layaSdk-Billing", "Restoring purchase: ${purchase.products}")
                    verifyPurchaseWithServer(purchase)
                }
            } else {
                sendCallback("queryPurchasesCallback", false, code = billingResult.responseCode)
            }
        }
    }

    /**
     * Built with the CoroutineExceptionHandler key, so the scope uses it as its exception handler;
     * it logs only the exception message.
     */
    class CoroutineErrorHandler(key: CoroutineContext.Key<*>) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtil.e("layaSdk-Billing", "Unhandled coroutine exception: ${exception.message}")
        }
    }
}
