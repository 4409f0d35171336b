package billing

import com.google.gson.annotations.SerializedName

/**
 * queryPendingOrders 结果
 */
data class QueryPendingOrdersRes(
    @SerializedName("orders")
    var orders: List<PendingOrderItem>
)
