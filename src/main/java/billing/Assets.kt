package billing

import com.google.gson.annotations.SerializedName

/**
 * 用户资产信息
 */
data class Assets(
    @SerializedName("extra_data")
    val extraData: String = "",
    /**
     * 产品ID
     */
    @SerializedName("pid")
    val pid: Int = 0,
    /**
     * 产品数量
     */
    @SerializedName("amount")
    val amount: Int = 0,
    /**
     * 过期时间
     */
    @SerializedName("expire_at")
    val expireAt: Long = 0,
    @SerializedName("product_tp")
    val productTp: Int = 0,
    @SerializedName("is_free_product")
    val isFree: Boolean = false,
    @SerializedName("is_derivative_product")
    val isDerivativeProduct: Boolean = false
)
