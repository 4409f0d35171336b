package billing

import json.JsonKey

/**
 * queryPendingOrders 结果
 */
data class QueryPendingOrdersRes(
    @JsonKey("orders")
    var orders: List<PendingOrderItem>
)
