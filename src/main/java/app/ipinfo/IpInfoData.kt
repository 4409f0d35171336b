package app.ipinfo

import com.google.gson.annotations.SerializedName

/**
 * IP location detail payload (field `d`).
 *
 * @property city City name
 * @property cityZh City name (Chinese)
 * @property country Country
 * @property ip IP address
 * @property province Province / state
 * @property provinceZh Province / state name (Chinese)
 */
data class IpInfoData(
    @SerializedName("city") val city: String? = null,
    @SerializedName("city_zh") val cityZh: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("province") val province: String? = null,
    @SerializedName("province_zh") val provinceZh: String? = null,
)
