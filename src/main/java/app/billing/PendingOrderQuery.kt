/*
 * Decides when the server pending-order query runs. In-app and subscription purchases are first
 * read from the billing client; purchased but unacknowledged ones go to verification. The server
 * fetch starts when verification calls back, after a 30-second timeout, or at once when nothing is
 * pending or the local check throws, and a shared AtomicBoolean lets only the first trigger launch
 * it.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bravinex.BillingSdk
import com.bravinex.billing.BillingClientLifecycle
import com.bravinex.billing.BillingLifecycle
import com.bravinex.util.LogUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object PendingOrderQuery {
    /**
     * The timeout job is a child of this coroutineScope, so the call does not return until
     * verification cancels it or the 30 seconds pass.
     */
    suspend fun queryPendingOrders(
        lifecycle: BillingLifecycle,
        orderType: Int,
        billingClient: BillingClientLifecycle
    ) = coroutineScope {
        val serverFetchStarted = AtomicBoolean(false)
        // The timeout and the verification callback both call this closure, so they share the one
        // flag created for this call.
        val fetchServerOrdersOnce = {
            launchFetchOnce(serverFetchStarted, orderType)
        }

        try {
            // Both product types are queried concurrently; a type whose response code is not OK
            // adds no purchases instead of failing the query.
            val inAppDeferred = async { billingClient.queryPurchasesSuspend(BillingClient.ProductType.INAPP) }
            val subsDeferred = async { billingClient.queryPurchasesSuspend(BillingClient.ProductType.SUBS) }
            val inAppPair = inAppDeferred.await()
            val subsPair = subsDeferred.await()
            val allPending = mutableListOf<Purchase>()
            if (inAppPair.first.responseCode == BillingClient.BillingResponseCode.OK) {
                allPending.addAll(inAppPair.second)
            }
            if (subsPair.first.responseCode == BillingClient.BillingResponseCode.OK) {
                allPending.addAll(subsPair.second)
            }
            val pendingOrders = allPending.filter {
                // Pending-state or already acknowledged purchases are ignored.
                it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
            }
            LogUtil.d("layaSdk-Billing", "queryPendingOrders: GP pending count: ${pendingOrders.size}")
            if (pendingOrders.isEmpty()) {
                fetchServerOrdersOnce()
            } else {
                // Fall back to the server query if verification has not finished within 30 seconds
                val timeoutJob = launch {
                    delay(30000L)
                    LogUtil.e("layaSdk-Billing", "queryPendingOrders: verify timeout, force queryPendingOrders2")
                    fetchServerOrdersOnce()
                }
                // The callback cancels the timeout first; if the timeout already ran,
                // serverFetchStarted stops a second fetch.
                lifecycle.verifyPurchases(pendingOrders) {
                    cancelAndRun(timeoutJob, fetchServerOrdersOnce)
                }
            }
        } catch (e: Exception) {
            // An error in the purchase queries or in verification also falls back to the server
            // fetch.
            LogUtil.e("layaSdk-Billing", "queryPendingOrders: GP pending check error: ${e.message}")
            fetchServerOrdersOnce()
        }
    }

    private fun cancelAndRun(job: Job, block: () -> Unit) {
        job.cancel()
        block()
    }

    // Starts the server-side pending order query at most once
    private fun launchFetchOnce(serverFetchStarted: AtomicBoolean, orderType: Int) {
        if (serverFetchStarted.compareAndSet(false, true)) {
            // The fetch runs in BillingSdk.scope rather than this coroutineScope, so
            // queryPendingOrders does not wait for the server response.
            BillingSdk.scope.launch {
                PendingOrderFetch.fetch(orderType)
            }
        }
    }
}
