package app.ipinfo

import com.google.gson.annotations.SerializedName

// ─────────────────────────────────────────────────────────────────────────────
// Entity
// ─────────────────────────────────────────────────────────────────────────────

/**
 * GET /api/v1/ip_info response envelope.
 *
 * @property code Business status code; 0 = success
 * @property data IP location info payload
 */
data class IpInfo(
    @SerializedName("c") val code: Int = 0,
    @SerializedName("d") val data: IpInfoData? = null,
)
