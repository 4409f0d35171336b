package billing

import json.JsonKey

/**
 * 单个待确认订单项
 */
data class PendingOrderItem(
    /**
     * 额外数据2
     */
    @JsonKey("extra_data2")
    var extraData2: String?,
    /**
     * 是否为测试订单
     */
    @JsonKey("test")
    var test: Boolean?,

    /**
     * 交易金额
     */
    @JsonKey("amount")
    var amount: Double,

    /**
     * 交易创建时间
     */
    @JsonKey("created_at")
    var createdAt: String,

    /**
     * 交易创建时云端ID
     */
    @JsonKey("croid")
    var croid: String,

    /**
     * 额外数据
     */
    @JsonKey("extra_data")
    var extraData: String?,

    /**
     * 交易平台ID
     */
    @JsonKey("plat")
    var plat: Int,

    /**
     * 平台订单ID
     */
    @JsonKey("poid")
    var poid: String,

    /**
     * 交易状态
     */
    @JsonKey("state")
    var state: Int,

    /**
     * 交易类型
     */
    @JsonKey("type")
    var type: Int
)
