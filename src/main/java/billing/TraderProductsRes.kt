package billing

import json.JsonKey

/**
 * Products are held in a MutableList, so entries can be edited in place.
 */
data class TraderProductsRes(
    @JsonKey("products")
    var products: MutableList<Product>
)
