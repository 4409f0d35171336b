/*
 * Gson-mapped pricing phase of a subscription offer; each property has a zero or empty default
 * that stays when the JSON lacks its key.
 */
package billing

import com.google.gson.annotations.SerializedName

class MutablePricingPhase{

    @SerializedName("priceAmountMicros")
    var priceAmountMicros: Long = 0

    @SerializedName("billingCycleCount")
    var billingCycleCount: Int = 0

    @SerializedName("recurrenceMode")
    var recurrenceMode: Int = 0

    @SerializedName("formattedPrice")
    var formattedPrice: String = ""

    @SerializedName("priceCurrencyCode")
    var priceCurrencyCode: String = ""

    @SerializedName("billingPeriod")
    var billingPeriod: String = ""
}
