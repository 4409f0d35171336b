package billing

import com.google.gson.annotations.SerializedName

/**
 * confirmPendingOrder 结果
 */
data class ConfirmPendingOrderRes(
    @SerializedName("success")
    var success: Boolean
)
