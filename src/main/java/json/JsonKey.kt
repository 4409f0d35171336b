package json

/**
 * Gson's @SerializedName under the name the billing models use.
 */
typealias JsonKey = com.google.gson.annotations.SerializedName
