/*
 * Single nullable ok flag, left null when JSON lacks that key.
 */
package billing

import com.google.gson.annotations.SerializedName

data class TransactionStateRes(
    @SerializedName("ok")
    val ok: Boolean? = null
)
