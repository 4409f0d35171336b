package billing

import json.JsonKey

/**
 * Both offer lists default to empty, so a product may have neither one-time nor subscription
 * offers.
 */
class ProductDetails2 {
    @JsonKey("name")
    var name: String = ""

    @JsonKey("productId")
    var productId: String = ""

    @JsonKey("productType")
    var productType: String = ""

    @JsonKey("title")
    var title: String = ""

    @JsonKey("description")
    var description: String = ""

    @JsonKey("oneTimePurchaseOfferDetails")
    var oneTimePurchaseOfferDetails: List<OneTimePurchaseOffer> = listOf()

    @JsonKey("subscriptionOfferDetails")
    var subscriptionOfferDetails: List<SubscriptionOffer> = listOf()
}
