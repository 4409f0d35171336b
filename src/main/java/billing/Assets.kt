package billing

import json.JsonKey

/**
 * 用户资产信息
 */
data class Assets(
    @JsonKey("extra_data")
    val extraData: String = "",
    /**
     * 产品ID
     */
    @JsonKey("pid")
    val pid: Int = 0,
    /**
     * 产品数量
     */
    @JsonKey("amount")
    val amount: Int = 0,
    /**
     * 过期时间
     */
    @JsonKey("expire_at")
    val expireAt: Long = 0,
    @JsonKey("product_tp")
    val productTp: Int = 0,
    @JsonKey("is_free_product")
    val isFree: Boolean = false,
    @JsonKey("is_derivative_product")
    val isDerivativeProduct: Boolean = false
)
