package billing

import com.google.gson.annotations.SerializedName

/**
 * 单个待确认订单项
 */
data class PendingOrderItem(
    /**
     * 额外数据2
     */
    @SerializedName("extra_data2")
    var extraData2: String?,
    /**
     * 是否为测试订单
     */
    @SerializedName("test")
    var test: Boolean?,

    /**
     * 交易金额
     */
    @SerializedName("amount")
    var amount: Double,

    /**
     * 交易创建时间
     */
    @SerializedName("created_at")
    var createdAt: String,

    /**
     * 交易创建时云端ID
     */
    @SerializedName("croid")
    var croid: String,

    /**
     * 额外数据
     */
    @SerializedName("extra_data")
    var extraData: String?,

    /**
     * 交易平台ID
     */
    @SerializedName("plat")
    var plat: Int,

    /**
     * 平台订单ID
     */
    @SerializedName("poid")
    var poid: String,

    /**
     * 交易状态
     */
    @SerializedName("state")
    var state: Int,

    /**
     * 交易类型
     */
    @SerializedName("type")
    var type: Int
)
