/*
 * Requests the IP location endpoint and reports the outcome through one "getIpInfoCallback"
 * dispatch. A non-2xx status or missing body reports failure with the HTTP status code. An
 * envelope code of 0 stores the payload, passes its country to checkCountry and reports success.
 * Any other envelope code reports failure with that code. Other exceptions report code -1, while
 * coroutine cancellation is rethrown with no callback.
 */
package app.ipinfo

import app.billing.CallbackDispatcher
import app.sdk.support.GsonProvider
import app.sdk.support.checkCountry
import com.bravinex.util.LogUtil
import kotlin.coroutines.cancellation.CancellationException

// ─────────────────────────────────────────────────────────────────────────────
// Fetcher
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Fetches IP location info from the server and dispatches the result to
 * `getIpInfoCallback`.
 *
 * Dispatched map on success:
 * ```
 * { "result": true, "code": 0, "data": IpInfoData }
 * ```
 * Dispatched map on failure:
 * ```
 * { "result": false, "code": <code>, "msg": "..." }
 * ```
 */
object IpInfoFetcher {

    suspend fun fetch() {
        try {
            val response = IpInfoServices.ipInfoApi.ipInfo()

            // A 2xx response can still have a null body, so both checks are needed; the code sent
            // here is the HTTP status, not the envelope code.
            if (!response.isSuccessful || response.body() == null) {
                LogUtil.e("layaSdk.IpInfo", "getIpInfo failed: http code=${response.code()}")
                CallbackDispatcher.dispatch(
                    "getIpInfoCallback",
                    mapOf(
                        "result" to false,
                        "code" to response.code(),
                        "msg" to "Http error",
                    ),
                )
                return
            }

            val envelope = response.body()!!
            val code = envelope.code
            val data = envelope.data

            LogUtil.d("layaSdk.IpInfo", "getIpInfo: code=$code, country=${data?.country}")

            if (code == 0) {
                // Only a non-null payload replaces the stored value, so a success without data
                // keeps any earlier one while checkCountry receives null.
                data?.let { GsonProvider.ipInfo = it }
                checkCountry(data?.country)
                CallbackDispatcher.dispatch(
                    "getIpInfoCallback",
                    mapOf(
                        "result" to true,
                        "code" to 0,
                        "data" to data,
                    ),
                )
            } else {
                CallbackDispatcher.dispatch(
                    "getIpInfoCallback",
                    mapOf(
                        "result" to false,
                        "code" to code,
                        "msg" to "",
                    ),
                )
            }

        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failure.
            throw e
        } catch (e: Exception) {
            // A timeout after the 15-second limits in IpInfoServices ends here, sending the
            // exception message or "Unknown error".
            LogUtil.e("layaSdk.IpInfo", "getIpInfo error: ${e.message}")
            CallbackDispatcher.dispatch(
                "getIpInfoCallback",
                mapOf(
                    "result" to false,
                    "code" to -1,
                    "msg" to (e.message ?: "Unknown error"),
                ),
            )
        }
    }
}
