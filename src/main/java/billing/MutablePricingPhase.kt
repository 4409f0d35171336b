package billing

import json.JsonKey

/**
 * Mutable, JSON-keyed counterpart of PricingPhase that adds formattedPrice; every field defaults
 * to zero or empty.
 */
class MutablePricingPhase{

    @JsonKey("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @JsonKey("billingCycleCount")
    var billingCycleCount: Int = 0

    @JsonKey("recurrenceMode")
    var recurrenceMode: Int = 0

    @JsonKey("formattedPrice")
    var formattedPrice: String = ""

    @JsonKey("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @JsonKey("billingPeriod")
    var billingPeriod: String = ""
}
