/*
 * Gson-mapped product description with two offer lists, one of OneTimePurchaseOffer and one of
 * SubscriptionOffer; every property starts empty, so a missing JSON key leaves an empty string or
 * list.
 */
package billing

import com.google.gson.annotations.SerializedName

class ProductDetails2 {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("productId")
    var productId: String = ""

    @SerializedName("productType")
    var productType: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("description")
    var description: String = ""

    @SerializedName("oneTimePurchaseOfferDetails")
    var oneTimePurchaseOfferDetails: List<OneTimePurchaseOffer> = listOf()

    @SerializedName("subscriptionOfferDetails")
    var subscriptionOfferDetails: List<SubscriptionOffer> = listOf()
}
