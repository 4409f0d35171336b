/*
 * Immutable pricing phase with the numeric fields of MutablePricingPhase, minus formattedPrice.
 */
package billing

data class PricingPhase(
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val billingPeriod: String,
    val billingCycleCount: Int,
    val recurrenceMode: Int
)
