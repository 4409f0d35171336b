package com.bravinex.billing

import android.app.Activity
import androidx.core.app.ComponentActivity
import app.network.DeviceParams
import billing.Assets
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayCatalog
import com.android.billingclient.api.Purchase
import com.bravinex.BillingSdk
import com.bravinex.LayaSdk2
import com.tiktok.TikTokBusinessSdk
import crypto.CryptoHelper
import gameserver.StandInGameServer
import org.cocos2dx.javascript.NativeHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.GameTest
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class BillingTest : GameTest() {
    private val server get() = StandInServer.server

    @Before
    fun setUpBilling() {
        server.devices.clear()
        server.forcedCodes.clear()
        PlayCatalog.reset()
        PlayCatalog.register("coins_100", INAPP, 990000, "USD", "$0.99")
        PlayCatalog.register("no_ads", INAPP, 2990000, "USD", "$2.99")
        PlayCatalog.register("vip_month", SUBS, 4990000, "USD", "$4.99")
        BillingSdk.productsConfig = null
        BillingSdk.purchaseStore = null
        LayaSdk2.initBilling(activity)
        idle()
        server.requests.clear()
        calls.clear()
    }

    /** Runs main-looper work (moving the clock [step] ms a round) until the [n]th [event] arrives. */
    private fun await(event: String, n: Int = 1, step: Long = 0): JSONObject {
        // n is 1-based and counts in arrival order, so await(e, 2) returns the second callback
        // named e.
        until(step) { calls.count { it.first == event } >= n }
        return calls.filter { it.first == event }[n - 1].second
    }

    private fun until(step: Long = 0, cond: () -> Boolean) {
        // Polls cond, idling the main looper with a clock step each round. The 5 ms sleep lets
        // background threads progress. The loop fails after 20 seconds of wall time and lists the
        // calls seen.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; calls: $calls" }
            idle(step)
            Thread.sleep(5)
        }
    }

    private fun loadProducts() {
        // Loads the trader config and Play details; a purchase needs the config first.
        NativeHelper.getTraderProducts()
        await("productDetailsUpdateCallback")
    }

    private fun buy(pid: String, state: Int = Purchase.PurchaseState.PURCHASED, aipid: String = "ai-1"): Purchase {
        // Queues the purchase as the result of the next billing flow, then starts the purchase
        // through the bridge with aipid.
        val p = PlayCatalog.addPurchase(pid, state)
        PlayCatalog.endNextFlowWith(p)
        NativeHelper.purchase(pid, aipid)
        return p
    }

    /**
     * Maps a JSON null to a Kotlin null instead of the text "null".
     */
    private fun JSONObject.str(key: String) = if (isNull(key)) null else getString(key)

    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }

    /**
     * The server's record for this device's id, holding its orders and assets.
     */
    private val device get() = server.device(DeviceParams.getDeviceId())

    @Test
    fun initBillingRegistersOnceAndNeedsLifecycleOwner() {
        val lifecycle = BillingSdk.billingLifecycle!!
        val client = BillingSdk.billingClientLifecycle!!
        // The billing client is a single shared instance.
        assertSame(client, BillingClientLifecycle.instance)
        // A second initBilling keeps the existing lifecycle and client objects.
        LayaSdk2.initBilling(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        assertSame(lifecycle, BillingSdk.billingLifecycle)
        assertSame(client, BillingSdk.billingClientLifecycle)

        BillingSdk.billingLifecycle = null
        // With the lifecycle cleared, a plain Activity, which is not a lifecycle owner, sets
        // nothing up.
        LayaSdk2.initBilling(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertNull(BillingSdk.billingLifecycle)
    }

    @Test
    fun getTraderProductsKeepsConfigAndPrefetchesPlayDetails() {
        LayaSdk2.getTraderProducts()
        val res = await("getTraderProductsCallback")
        assertTrue(res.getBoolean("result"))
        // Each product's first platform product carries its Play id.
        val ids = res.getJSONObject("data").getJSONArray("products").objs().map {
            it.getJSONArray("plat_products").getJSONObject(0).str("plat_pid")
        }
        assertEquals(listOf("coins_100", "no_ads", "vip_month"), ids)
        val details = await("productDetailsUpdateCallback").getJSONArray("data").objs()
        // Play details arrive for the same ids, in the same order as the trader config.
        assertEquals(ids, details.map { it.str("productId") })

        assertEquals("$0.99", NativeHelper.getPlatProductPrice("coins_100"))
        assertEquals("$4.99", LayaSdk2.getPlatProductPrice("vip_month"))
        assertEquals("subs", JSONObject(NativeHelper.getPlatProductData("vip_month")).str("productType"))
        val item = JSONObject(NativeHelper.getPlatProduct("no_ads"))
        // Product type 2 is the non-consumable, matching the order types checked below: 1
        // consumable, 2 non-consumable, 3 subscription.
        assertEquals(2, item.getInt("tp"))
        // The extra data decrypts with the server secret to the server pid and the Play id.
        assertEquals("""{"pid":102,"plat_pid":"no_ads"}""", CryptoHelper.decrypt(item.str("cro_extra_data")!!, server.secret))
        // Unknown ids answer an empty string from all three getters.
        assertEquals("", LayaSdk2.getPlatProduct("unknown") + LayaSdk2.getPlatProductData("unknown") + LayaSdk2.getPlatProductPrice("unknown"))
    }

    @Test
    fun serverErrorCodeReachesTheGame() {
        // The forced code 9 reaches the game as the callback code, and no config is stored.
        server.forcedCodes["api/v1/trader_products"] = 9
        LayaSdk2.getTraderProducts()
        val res = await("getTraderProductsCallback")
        assertFalse(res.getBoolean("result"))
        assertEquals(9, res.getInt("code"))
        assertNull(BillingSdk.productsConfig)
    }

    @Test
    fun queryProductsAnswersDetailsOfTheGivenIds() {
        // The empty id gets no details. The entry without productType is still found as an in-app
        // product, and details keep the order of the request.
        NativeHelper.queryProducts("""[{"productId":"vip_month","productType":"subs"},{"productId":"coins_100"},{"productId":""}]""")
        val details = await("productDetailsUpdateCallback").getJSONArray("data").objs()
        assertEquals(listOf("vip_month", "coins_100"), details.map { it.str("productId") })

        // Without a billing client, the query answers failure with code 6.
        BillingSdk.billingClientLifecycle = null
        LayaSdk2.queryProducts("""[{"productId":"coins_100"}]""")
        val res = await("productDetailsUpdateCallback", 2)
        assertFalse(res.getBoolean("result"))
        assertEquals(6, res.getInt("code"))
    }

    @Test
    fun purchaseIsRefusedWithoutProductConfig() {
        // Without config, no purchase reaches Play, nothing is verified and the game gets code -3.
        LayaSdk2.purchase("coins_100")
        val res = await("purchaseCallback")
        assertEquals(-3, res.getInt("code"))
        assertTrue(PlayCatalog.purchases().isEmpty())
        assertTrue(server.requests.none { "verify" in it })
    }

    @Test
    fun unpaidFlowEndsUserCanceled() {
        loadProducts()
        // No purchase is queued for the flow, so it ends canceled with code 1.
        LayaSdk2.purchase("coins_100")
        val res = await("purchaseCallback")
        assertFalse(res.getBoolean("result"))
        assertEquals(1, res.getInt("code"))
    }

    @Test
    fun paidConsumableIsVerifiedReportedAndConsumed() {
        loadProducts()
        // Sets the Adjust event token used to report purchases.
        NativeHelper.setAdjustPayEventToken("adj-pay")
        val p = buy("coins_100", aipid = "ai-7")
        val res = await("purchaseCallback")
        assertTrue(res.getBoolean("result"))
        // Verification records one order on the server, and its croid is the croId answered to the
        // game.
        val order = device.orders.single()
        assertEquals(order.croid, res.str("croId"))
        assertEquals(listOf("coins_100", p.orderId, "ai-7"), listOf(res.str("platPid"), res.str("orderId"), res.str("aipid")))
        assertEquals(1, order.tp)
        // Consumption happens after the callback, so wait for it.
        until { p.isConsumed }

        // The purchase is reported to Firebase, Adjust (with revenue 0.99 from the 990000 micro
        // price) and TikTok under the Play order id.
        assertTrue(firebase.any { it.first == "purchase" && it.second?.getString("transaction_id") == p.orderId })
        assertTrue(Adjust.trackedEvents.any { it.eventToken == "adj-pay" && it.orderId == p.orderId && it.revenue == 0.99 })
        assertTrue(TikTokBusinessSdk.trackedEvents.any { it.eventName == "Purchase" && it.properties.optString("order_id") == p.orderId })
    }

    @Test
    fun nonConsumableAndSubscriptionAreAcknowledgedNotConsumed() {
        loadProducts()
        for ((n, pid) in listOf("no_ads", "vip_month").withIndex()) {
            val p = buy(pid)
            assertTrue(await("purchaseCallback", n + 1).getBoolean("result"))
            // Non-consumables and subscriptions are acknowledged and never consumed, so they stay
            // owned.
            until { p.isAcknowledged }
            assertFalse(p.isConsumed)
        }
        // The non-consumable is verified through api/v1/verify and the subscription through
        // api/v2/verify_sub, in purchase order.
        assertEquals(listOf("api/v1/verify", "api/v2/verify_sub"), server.requests.filter { "verify" in it })
        assertEquals(listOf(2, 3), device.orders.map { it.tp })
    }

    @Test
    fun pendingPurchaseAnswersMinusTwoWithoutVerification() {
        loadProducts()
        val p = buy("coins_100", Purchase.PurchaseState.PENDING)
        val res = await("purchaseCallback")
        // A pending purchase answers -2 with its order id and is never sent for verification.
        assertEquals(-2, res.getInt("code"))
        assertEquals(p.orderId, res.str("orderId"))
        assertTrue(server.requests.none { "verify" in it })
    }

    @Test
    fun verificationIsRetriedOnServerError() {
        loadProducts()
        // Code 500 makes verification fail, which triggers a retry.
        server.forcedCodes["api/v1/verify"] = 500
        val p = buy("coins_100")
        // Waits for the first attempt before clearing the forced code, so a retry is what
        // succeeds. Stepping the clock 1000 ms a round passes the retry delay, giving two verify
        // requests in all.
        until { "api/v1/verify" in server.requests }
        server.forcedCodes.clear()
        assertTrue(await("purchaseCallback", step = 1000).getBoolean("result"))
        assertEquals(2, server.requests.count { it == "api/v1/verify" })
        until { p.isConsumed }
    }

    @Test
    fun verificationGivesUpAfterFiveRetries() {
        loadProducts()
        server.forcedCodes["api/v1/verify"] = 500
        val p = buy("coins_100")
        // Every attempt fails: one first try plus five retries makes six requests. The game then
        // gets -1 with a Verify Max Retry message, and the purchase stays unconsumed.
        val res = await("purchaseCallback", step = 1000)
        assertEquals(-1, res.getInt("code"))
        assertTrue(res.str("msg")!!.startsWith("Verify Max Retry"))
        assertEquals(6, server.requests.count { it == "api/v1/verify" })
        assertFalse(p.isConsumed)
    }

    @Test
    fun queryPurchasesCountsUnacknowledgedAndVerifiesThem() {
        loadProducts()
        // Only the purchased item counts; the pending one is skipped. The counted purchase is then
        // verified and answered through purchaseCallback with its order id.
        val p = PlayCatalog.addPurchase("coins_100")
        PlayCatalog.addPurchase("no_ads", Purchase.PurchaseState.PENDING)
        NativeHelper.queryPurchases(INAPP)
        assertEquals(1, await("queryPurchasesCallback").getInt("count"))
        assertEquals(p.orderId, await("purchaseCallback").str("orderId"))
        assertEquals(listOf(p.orderId), device.orders.map { it.poid })
    }

    @Test
    fun purchaseFoundBeforeConfigIsVerifiedOnceProductsLoad() {
        // A purchase found before any config is counted but not verified until getTraderProducts
        // loads the config.
        val p = PlayCatalog.addPurchase("coins_100")
        LayaSdk2.queryPurchases(INAPP)
        assertEquals(1, await("queryPurchasesCallback").getInt("count"))
        idle()
        assertTrue(server.requests.none { "verify" in it })
        LayaSdk2.getTraderProducts()
        val res = await("purchaseCallback")
        assertTrue(res.getBoolean("result"))
        assertEquals(p.orderId, res.str("orderId"))
    }

    @Test
    fun queryPendingOrdersDecryptsEachOrderAndSkipsOnlyWhatFails() {
        val key = server.secret
        // The first order carries data encrypted with the server secret. The second carries text
        // that does not decrypt.
        device.orders += StandInGameServer.Order("c1", "t1", 101, 1, 100, 1, CryptoHelper.encrypt("""{"aipid":"ai-3"}""", key),
            CryptoHelper.encrypt("""{"platPid":"coins_100","orderId":"GPA.1","time2":5}""", key), "GPA.1")
        device.orders += StandInGameServer.Order("c2", "t2", 102, 2, 1, 1, "", "not encrypted", "GPA.2")
        NativeHelper.queryPendingOrders(2)
        val orders = await("queryPendingOrdersCallback").getJSONArray("data").objs()
        assertEquals(listOf("ai-3", "coins_100", "GPA.1", "c1"), listOf("aipid", "platPid", "orderId", "croId").map { orders[0].str(it) })
        // time2 from the decrypted data becomes created_at.
        assertEquals(5, orders[0].getInt("created_at"))
        // The order whose data does not decrypt is still listed with its croId, only without the
        // decrypted fields.
        assertEquals(listOf(null, null, "c2"), listOf("platPid", "orderId", "croId").map { orders[1].str(it) })
    }

    @Test
    fun queryPendingOrdersOneVerifiesPlayPurchasesFirst() {
        loadProducts()
        val p = PlayCatalog.addPurchase("no_ads")
        // Mode 1 verifies outstanding Play purchases first. The verified purchase then appears
        // among the pending orders and is acknowledged, without any purchaseCallback.
        LayaSdk2.queryPendingOrders(1)
        val order = await("queryPendingOrdersCallback").getJSONArray("data").objs().single()
        assertEquals(listOf("no_ads", p.orderId), listOf(order.str("platPid"), order.str("orderId")))
        until { p.isAcknowledged }
        assertTrue(calls.none { it.first == "purchaseCallback" })
    }

    @Test
    fun consumeGoodsConfirmsOnceAndFillsAssets() {
        loadProducts()
        device.orders += StandInGameServer.Order("c9", "t9", 101, 1, 100, 1, "", "", "GPA.9")
        // The first confirm of an order succeeds; a second confirm of the same order fails.
        NativeHelper.consumeGoods("c9", 1)
        assertTrue(await("consumeGoodsCallback").getBoolean("result"))
        LayaSdk2.consumeGoods("c9", 1)
        assertFalse(await("consumeGoodsCallback", 2).getBoolean("result"))

        NativeHelper.getUserAssets()
        assertTrue(await("getUserAssetsCallback").getBoolean("result"))
        // The confirmed order shows up in the assets as 100 of coins_100, while no_ads has none.
        assertEquals(100, NativeHelper.getAmount("coins_100"))
        assertEquals(0, LayaSdk2.getAmount("no_ads"))
        assertTrue(NativeHelper.hasNonConsumable("coins_100"))
        assertFalse(NativeHelper.isSubscribing())
    }

    @Test
    fun subscriptionChecksFollowExpiry() {
        loadProducts()
        val now = System.currentTimeMillis()
        // Expiry a minute ahead, a minute past and 0. Only the future expiry counts as
        // subscribing; asset validity holds for the future expiry and for 0, and fails only for
        // the past one.
        for ((n, expireAt) in listOf(now + 60_000, now - 60_000, 0L).withIndex()) {
            device.assets[103] = Assets(pid = 103, amount = 1, expireAt = expireAt, productTp = 3)
            LayaSdk2.getUserAssets()
            await("getUserAssetsCallback", n + 1)
            val expected = listOf(n == 0, n == 0, n != 1)
            assertEquals(expected, listOf(LayaSdk2.isSubscribing(), NativeHelper.isSubscribingPid("vip_month"), NativeHelper.isAssetValid("vip_month")))
        }
    }
}
