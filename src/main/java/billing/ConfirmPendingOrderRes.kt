package billing

import json.JsonKey

/**
 * confirmPendingOrder 结果
 */
data class ConfirmPendingOrderRes(
    @JsonKey("success")
    var success: Boolean
)
