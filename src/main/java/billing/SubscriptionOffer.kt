/*
 * Gson-mapped subscription offer inside ProductDetails2, identified by basePlanId, offerId and
 * offerToken, with its phases as MutablePricingPhase objects; absent keys keep empty defaults.
 */
package billing

import com.google.gson.annotations.SerializedName

class SubscriptionOffer {
    @SerializedName("basePlanId")
    var basePlanId: String = ""

    @SerializedName("offerId")
    var offerId: String = ""

    @SerializedName("offerToken")
    var offerToken: String = ""

    @SerializedName("offerTags")
    var offerTags: List<String> = emptyList()

    @SerializedName("pricingPhaseList")
    var pricingPhaseList: List<MutablePricingPhase> = emptyList()
}
