package billing

import json.JsonKey

/**
 * One per-platform entry in Product.platProducts, carrying its own price info.
 */
data class PlatProduct(
    @JsonKey("cro_extra_data")
    var croExtraData: String,
    @JsonKey("plat")
    var plat: Int,
    @JsonKey("plat_pid")
    var platPid: String,
    @JsonKey("price_info")
    var priceInfo: PriceInfo,
    @JsonKey("tp")
    var tp: Int
)
