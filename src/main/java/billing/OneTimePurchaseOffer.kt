package billing

import json.JsonKey

/**
 * JSON-mapped offer; every field starts at zero or empty until assigned.
 */
class OneTimePurchaseOffer {
    @JsonKey("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @JsonKey("formattedPrice")
    var formattedPrice: String = ""

    @JsonKey("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @JsonKey("offerTags")
    var offerTags: List<String> = listOf()
}
