package billing

import json.JsonKey

/**
 * Price of a PlatProduct; amount is a Double, unlike the Long micros fields.
 */
data class PriceInfo(
    @JsonKey("amount")
    var amount: Double,
    @JsonKey("currency")
    var currency: String,
    @JsonKey("currency_symbol")
    var currencySymbol: String
)
