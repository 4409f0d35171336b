package billing

import com.google.gson.annotations.SerializedName

/**
 * verify / verify_sub 结果; every field stays null when the server leaves it out.
 */
data class VerifyResponse(
    @SerializedName("croid")
    val croId: String? = null,
    @SerializedName("purchased")
    val purchased: Boolean? = null,
    @SerializedName("pending")
    val pending: Boolean? = null,
    @SerializedName("test")
    val test: Boolean? = null
)
