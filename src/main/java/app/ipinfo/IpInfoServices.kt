package app.ipinfo

import app.billing.CallbackDispatcher
import com.bravinex.util.LogUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Singleton service holder for the IP location module.
 *
 * ### Exception handling architecture
 * Two complementary layers are configured here:
 *
 * 1. **Retrofit / OkHttp** — [buildHttpClient] sets timeouts and
 *    attaches a logging interceptor. API methods return Retrofit
 *    [retrofit2.Response] wrappers, so non-2xx HTTP status codes are exposed
 *    as values instead of exceptions. [IpInfoFetcher] handles both non-2xx
 *    responses and transport exceptions.
 *
 * 2. **CoroutineExceptionHandler** — [scope] carries [CallbackExceptionHandler],
 *    which catches any uncaught exception thrown inside a coroutine launched
 *    in [scope], converts it to an SDK error callback, and logs it at ERROR level.
 */
object IpInfoServices {

    // ── Coroutine scope ──────────────────────────────────────────────────────

    /**
     * Coroutine scope for IP info operations.
     *
     * [SupervisorJob] prevents one child failure from cancelling siblings.
     * [CoroutineExceptionHandler] is attached so that any uncaught exception
     * inside a child coroutine launched in this scope is handled here.
     */
    val scope = CoroutineScope(
        Dispatchers.Default +
                SupervisorJob() +
                CallbackExceptionHandler(),
    )

    // ── Lazy infrastructure ──────────────────────────────────────────────────

    val ipInfoApi: IpInfoApi by lazy { createApi() }
    /**
     * These lazies chain (ipInfoApi, then retrofit, then httpClient), so the first ipInfoApi
     * read builds all three and declaration order does not matter. Kotlin lazy is synchronized by
     * default, so concurrent first calls still build one instance each.
     */
    val httpClient: OkHttpClient by lazy { buildHttpClient() }
    val retrofit: Retrofit by lazy { buildRetrofit() }

    // ── Builder internals ────────────────────────────────────────────────────

    private fun createApi(): IpInfoApi =
        retrofit.create(IpInfoApi::class.java)

    /**
     * Each timeout applies separately to its own phase, so one request can take longer than 15
     * seconds in total.
     */
    private fun buildHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BODY logs the headers and the full body of every request and response.
                level = HttpLoggingInterceptor.Level.BODY
            })
            .build()

    /**
     * Retrofit requires the base URL to end in "/". The relative path "api/v1/ip_info" is resolved
     * against it.
     */
    private fun buildRetrofit(): Retrofit =
        Retrofit.Builder()
            .client(httpClient)
            .baseUrl(app.sdk.support.SdkBaseUrl.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    // ── CoroutineExceptionHandler ────────────────────────────────────────────

    /**
     * Last-resort handler for exceptions thrown inside coroutines of [scope].
     *
     * Dispatches a `getIpInfoCallback` error callback.
     */
    private class CallbackExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        // This runs only for uncaught exceptions from coroutines started with launch in scope. It
        // never sees cancellation, and anything fetch catches itself never reaches it.
        override fun handleException(
            coroutineContext: CoroutineContext,
            exception: Throwable,
        ) {
            LogUtil.e("layaSdk.IpInfo", "Unhandled coroutine exception: ${exception.message}")
            // This uses code -1, as the fetcher's catch block does, so callers get the same
            // failure shape either way.
            CallbackDispatcher.dispatch(
                "getIpInfoCallback",
                mapOf(
                    "result" to false,
                    "code" to -1,
                    "msg" to (exception.message ?: "Unknown error"),
                ),
            )
        }
    }
}
