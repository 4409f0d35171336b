package app.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the fields from the keys c and d. data stays null when d is absent.
 */
class ApiResponse<T> {
    @SerializedName("c") val code = 0
    @SerializedName("d") val data: T? = null
}
