/*
 * Per-platform entry of a Product, holding plat, plat_pid and a nested PriceInfo, read by Gson
 * from snake_case keys.
 */
package billing

import com.google.gson.annotations.SerializedName

data class PlatProduct(
    @SerializedName("cro_extra_data")
    var croExtraData: String,
    @SerializedName("plat")
    var plat: Int,
    @SerializedName("plat_pid")
    var platPid: String,
    @SerializedName("price_info")
    var priceInfo: PriceInfo,
    @SerializedName("tp")
    var tp: Int
)
