/*
 * Product keyed by integer pid, holding its PlatProduct entries and a ui_info string;
 * TraderProductsRes carries a list of these.
 */
package billing

import com.google.gson.annotations.SerializedName

data class Product(
    @SerializedName("extra_data")
    var extraData: String,
    @SerializedName("pid")
    var pid: Int,
    @SerializedName("plat_products")
    var platProducts: List<PlatProduct>,
    @SerializedName("ui_info")
    var uiInfo: String,
    @SerializedName("product_name")
    var productName: String
)
