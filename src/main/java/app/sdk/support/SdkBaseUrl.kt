/*
 * Holds the base URL and a Retrofit built from it on the first access to retrofit.value. baseUrl
 * must be set before that access, because later changes are not seen.
 */
package app.sdk.support

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The game server's base URL (LAYA_SDK_BASE_URL, set at start-up) and the Retrofit built on it at
 * first use.
 */
object SdkBaseUrl {
    var baseUrl = ""

    val retrofit: Lazy<Retrofit> = lazy {
        // Level BODY logs full request and response bodies.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
