/*
 * Price nested in each PlatProduct: a Double amount, with its currency and currency symbol.
 */
package billing

import com.google.gson.annotations.SerializedName

data class PriceInfo(
    @SerializedName("amount")
    var amount: Double,
    @SerializedName("currency")
    var currency: String,
    @SerializedName("currency_symbol")
    var currencySymbol: String
)
