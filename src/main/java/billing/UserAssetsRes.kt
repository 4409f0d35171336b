package billing

import json.JsonKey

/**
 * assets defaults to null rather than an empty list; fo defaults to 0.
 */
data class UserAssetsRes(
    @JsonKey("assets")
    val assets: MutableList<Assets>? = null,
    @JsonKey("fo")
    val fo: Long = 0
)
