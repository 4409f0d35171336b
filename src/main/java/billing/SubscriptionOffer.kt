package billing

import json.JsonKey

/**
 * Subscription offer whose tag and pricing-phase lists start empty rather than null.
 */
class SubscriptionOffer {
    @JsonKey("basePlanId")
    var basePlanId: String = ""

    @JsonKey("offerId")
    var offerId: String = ""

    @JsonKey("offerToken")
    var offerToken: String = ""

    @JsonKey("offerTags")
    var offerTags: List<String> = emptyList()

    @JsonKey("pricingPhaseList")
    var pricingPhaseList: List<MutablePricingPhase> = emptyList()
}
