// Stand-in for the Google Play Billing client's request parameters, for runs and tests here:
// plain holders of what the caller sets, read back by the BillingClient stand-in.
package com.android.billingclient.api

class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean, val prepaidPlans: Boolean) {
    class Builder internal constructor() {
        private var oneTimeProducts = false
        private var prepaidPlans = false
        fun enableOneTimeProducts() = apply { oneTimeProducts = true }
        fun enablePrepaidPlans() = apply { prepaidPlans = true }
        fun build() = PendingPurchasesParams(oneTimeProducts, prepaidPlans)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            /**
             * An unset id or type builds as an empty string; Play Billing's builder throws when
             * either is missing.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        /**
         * An empty list, or one that mixes product types, builds here; Play Billing's builder
         * rejects both.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val isOfferPersonalized: Boolean,
    val obfuscatedAccountId: String?,
    val obfuscatedProfileId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var isOfferPersonalized = false
        private var obfuscatedAccountId: String? = null
        private var obfuscatedProfileId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setIsOfferPersonalized(isOfferPersonalized: Boolean) = apply { this.isOfferPersonalized = isOfferPersonalized }
        fun setObfuscatedAccountId(obfuscatedAccountId: String) = apply { this.obfuscatedAccountId = obfuscatedAccountId }
        fun setObfuscatedProfileId(obfuscatedProfileId: String) = apply { this.obfuscatedProfileId = obfuscatedProfileId }
        /**
         * Builds with an empty product list, which Play Billing's builder rejects.
         */
        fun build() = BillingFlowParams(productDetailsParamsList, isOfferPersonalized, obfuscatedAccountId, obfuscatedProfileId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * An unset token builds as an empty string, here and in AcknowledgePurchaseParams, as does an
 * unset product type in QueryPurchasesParams; Play Billing's builders throw instead.
 */
class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
