package billing

import json.JsonKey

/**
 * ok is nullable and defaults to null, which is distinct from an explicit false.
 */
data class TransactionStateRes(
    @JsonKey("ok")
    val ok: Boolean? = null
)
