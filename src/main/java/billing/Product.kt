package billing

import json.JsonKey

/**
 * Product with its pid and its per-platform entries in platProducts.
 */
data class Product(
    @JsonKey("extra_data")
    var extraData: String,
    @JsonKey("pid")
    var pid: Int,
    @JsonKey("plat_products")
    var platProducts: List<PlatProduct>,
    @JsonKey("ui_info")
    var uiInfo: String,
    @JsonKey("product_name")
    var productName: String
)
