package app.ipinfo

import retrofit2.Response
import retrofit2.http.GET

// ─────────────────────────────────────────────────────────────────────────────
// Retrofit API interface
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Retrofit interface for IP location API.
 *
 * GET /api/v1/ip_info
 */
interface IpInfoApi {

    /**
     * Fetch current IP location info.
     *
     * GET api/v1/ip_info
     */
    @GET("api/v1/ip_info")
    suspend fun ipInfo(
    ): Response<IpInfo>
}
