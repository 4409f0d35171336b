/*
 * Response wrapper whose mutable products list holds the Product entries.
 */
package billing

import com.google.gson.annotations.SerializedName

data class TraderProductsRes(
    @SerializedName("products")
    var products: MutableList<Product>
)
