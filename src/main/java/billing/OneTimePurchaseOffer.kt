/*
 * Gson-mapped one-time purchase price, listed in ProductDetails2; absent keys keep the zero,
 * empty-string or empty-list defaults.
 */
package billing

import com.google.gson.annotations.SerializedName

class OneTimePurchaseOffer {
    @SerializedName("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @SerializedName("formattedPrice")
    var formattedPrice: String = ""

    @SerializedName("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @SerializedName("offerTags")
    var offerTags: List<String> = listOf()
}
