package billing

import json.JsonKey

/**
 * verify / verify_sub 结果; every field stays null when the server leaves it out.
 */
data class VerifyResponse(
    @JsonKey("croid")
    val croId: String? = null,
    @JsonKey("purchased")
    val purchased: Boolean? = null,
    @JsonKey("pending")
    val pending: Boolean? = null,
    @JsonKey("test")
    val test: Boolean? = null
)
