package app.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills the private fields from the keys c and d. data stays null when d is absent.
 */
class ApiResponse<T> {
    @SerializedName("c") private var code = 0
    @SerializedName("d") private var data: T? = null
    fun getCode() = code
    fun getData() = data
}
