/*
 * Holds an optional Assets list and fo, null and 0 when absent.
 */
package billing

import com.google.gson.annotations.SerializedName

data class UserAssetsRes(
    @SerializedName("assets")
    val assets: MutableList<Assets>? = null,
    @SerializedName("fo")
    val fo: Long = 0
)
