/*
 * Product kinds, each with the fixed integer code kept in value.
 */
package billing

/**
 * The tp of a plat product.
 */
enum class ProductType(val value: Int) {
    Consumable(1),
    NonConsumable(2),
    Subscription(3)
}
