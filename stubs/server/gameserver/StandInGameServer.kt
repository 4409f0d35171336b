// Stand-in for the game's own server (the api/v1 endpoints that app.network.BillingApi and
// app.ipinfo.IpInfoApi call), for runs and tests here: an HTTP server on 127.0.0.1 that checks each
// request's sign, keeps its state in memory per device (the uid field) and answers from what it is
// sent. Products come from stubs/server/products.json (system property server.products).
package gameserver

import app.ipinfo.IpInfoData
import billing.Assets
import billing.ConfirmPendingOrderRes
import billing.PendingOrderItem
import billing.QueryPendingOrdersRes
import billing.TransactionStateRes
import billing.UserAssetsRes
import billing.VerifyResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import crypto.CryptoHelper
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInGameServer(
    val secret: String = System.getProperty("server.secret", "example-secret"),
    productsFile: File = File(System.getProperty("server.products", "stubs/server/products.json")),
) {
    class Order(
        val croid: String, val token: String, val pid: Int, val tp: Int, val amount: Int, val state: Int,
        val extraData: String, val extraData2: String, val poid: String, var confirmed: Boolean = false,
        val createdAt: String = System.currentTimeMillis().toString(),
    )

    class Device {
        val orders = CopyOnWriteArrayList<Order>()
        val assets = ConcurrentHashMap<Int, Assets>()
        var token: String? = null
    }

    private val gson = Gson()
    private val products: JsonArray = JsonParser.parseString(productsFile.readText()).asJsonArray
    private lateinit var http: HttpServer
    private var orderCount = 0

    /** State per uid, and the paths asked so far: open to tests. */
    val devices = ConcurrentHashMap<String, Device>()
    val requests = CopyOnWriteArrayList<String>()

    /** A code set for a path (for example "api/v1/verify") answers every request there until removed. */
    val forcedCodes = ConcurrentHashMap<String, Int>()

    val port: Int get() = http.address.port

    fun listen(port: Int) = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        println("StandInGameServer: listening on 127.0.0.1:${this.port}")
    }

    fun stop() = http.stop(0)

    fun device(uid: String): Device = devices.getOrPut(uid) { Device() }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val fields = fields(ex.requestURI.rawQuery) + fields(ex.requestBody.readBytes().decodeToString())
        println("StandInGameServer: ${ex.requestMethod} $path $fields")
        requests += path
        val (code, data) = try {
            answer(path, fields, ex.remoteAddress.address.hostAddress)
        } catch (e: Exception) {
            println("StandInGameServer: bad request: $e")
            1 to null
        }
        val body = gson.toJson(mapOf("c" to code, "d" to data)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun fields(s: String?): Map<String, String> = s.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(path: String, f: Map<String, String>, ip: String): Pair<Int, Any?> {
        forcedCodes[path]?.let { return it to null }
        if (path == "api/v1/ip_info") {
            val p = { k: String -> System.getProperty("server.$k") }
            return 0 to IpInfoData(p("city"), p("city_zh"), System.getProperty("server.country", "US"), ip, p("province"), p("province_zh"))
        }
        if (f["sign"] != sign(f)) return 401 to null
        val dev = device(f.getValue("uid"))
        return when (path) {
            "api/v1/trader_products" -> 0 to mapOf("products" to servedProducts())
            "api/v1/verify", "api/v2/verify_sub" -> verify(dev, f)
            "api/v1/transaction_state" -> 0 to TransactionStateRes(dev.orders.any { it.croid == f["croid"] })
            "api/v1/query_pending_orders" -> 0 to QueryPendingOrdersRes(dev.orders.filter { !it.confirmed }.map {
                PendingOrderItem(it.extraData2, false, it.amount.toDouble(), it.createdAt, it.croid,
                    it.extraData, 1, it.poid, it.state, it.tp)
            })
            "api/v1/comfirm_pending_order" -> 0 to ConfirmPendingOrderRes(confirm(dev, f["croid"]))
            "api/v1/user_assets" -> 0 to UserAssetsRes(dev.assets.values.toMutableList(), 0)
            "api/v1/refresh_notification_token" -> { dev.token = f.getValue("token"); 0 to null }
            else -> 404 to null
        }
    }

    /** The client's sign: MD5 of the key-sorted k=v&... string (blank values dropped) and the secret. */
    private fun sign(f: Map<String, String>): String {
        val query = TreeMap(f - "sign").filterValues { it.isNotBlank() }.entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("MD5").digest((query + secret).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun servedProducts(): JsonArray = products.deepCopy().onEach { p ->
        p.asJsonObject["plat_products"].asJsonArray.forEach {
            val pp = it.asJsonObject
            val extra = mapOf("pid" to p.asJsonObject["pid"].asInt, "plat_pid" to pp["plat_pid"].asString)
            pp.addProperty("cro_extra_data", CryptoHelper.encrypt(gson.toJson(extra), secret))
        }
    }

    private fun verify(dev: Device, f: Map<String, String>): Pair<Int, Any?> {
        var purchase = JsonParser.parseString(CryptoHelper.decrypt(f.getValue("plat_data"), secret)).asJsonObject
        // A subscription's plat_data is CryptoHelper.buildPlatData's object around the purchase.
        purchase["original_json"]?.let { purchase = JsonParser.parseString(it.asString).asJsonObject }
        val extra2 = JsonParser.parseString(CryptoHelper.decrypt(f.getValue("extra_data2"), secret)).asJsonObject
        val platPid = purchase["productId"].asString
        // Play's JSON says 0 for purchased and 4 for pending: state 1 and 2 of Purchase.PurchaseState.
        val state = when (purchase["purchaseState"].asInt) { 0 -> 1; 4 -> 2; else -> 0 }
        val product = products.map { it.asJsonObject }.firstOrNull { p ->
            p["plat_products"].asJsonArray.any { it.asJsonObject["plat_pid"].asString == platPid }
        }
        if (product == null || state !in 1..2 || extra2["platPid"].asString != platPid) return 2 to null
        val pp = product["plat_products"].asJsonArray.map { it.asJsonObject }.first { it["plat_pid"].asString == platPid }
        val token = purchase["purchaseToken"].asString
        val order = dev.orders.firstOrNull { it.token == token } ?: Order(
            "cro${++orderCount}", token, product["pid"].asInt, pp["tp"].asInt,
            product["amount"].asInt, state, f.getValue("extra_data"), f.getValue("extra_data2"), extra2["orderId"].asString,
        ).also { dev.orders += it }
        return 0 to VerifyResponse(order.croid, state == 1, state == 2, false)
    }

    private fun confirm(dev: Device, croid: String?): Boolean {
        val o = dev.orders.firstOrNull { it.croid == croid && !it.confirmed } ?: return false
        o.confirmed = true
        val old = dev.assets[o.pid]
        // A subscription runs one period (30 days) from now or from its current end.
        val expireAt = if (o.tp == 3) maxOf(old?.expireAt ?: 0L, System.currentTimeMillis()) + 30L * 24 * 3600 * 1000 else 0L
        dev.assets[o.pid] = Assets(pid = o.pid, amount = (old?.amount ?: 0) + o.amount, expireAt = expireAt, productTp = o.tp)
        return true
    }

    companion object {
        /** Starts a server on 127.0.0.1 at [port] (0 for a free one). */
        fun start(port: Int): StandInGameServer = StandInGameServer().listen(port)
    }
}

/** Runs the stand-in on the port given (default 18080, the example host's LAYA_SDK_BASE_URL). */
fun main(args: Array<String>) {
    StandInGameServer.start(args.firstOrNull()?.toInt() ?: 18080)
}
