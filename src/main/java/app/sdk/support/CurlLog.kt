/*
 * Logs a POST or GET request as a curl command line. Values are turned into strings and passed
 * through DeviceParams.buildSignedParams before they are joined.
 */
package app.sdk.support

import app.network.DeviceParams
import com.bravinex.util.LogUtil

/**
 * Values are joined without URL encoding, for example a=1&b=x y.
 */
fun logPostCurl(tag: String, path: String, params: Map<String, Any>) {
    // A leading slash is dropped, so "/v1/x" and "v1/x" give the same URL.
    val url = "https://api.example/${path.removePrefix("/")}"
    LogUtil.d(
        tag,
        "curl -X POST '$url' -H 'Content-Type: application/x-www-form-urlencoded' -d '${
            DeviceParams.buildSignedParams(params = params.mapValues { it.value.toString() }).entries.joinToString("&") { "${it.key}=${it.value}" }
        }'"
    )
}

/**
 * Always logs under the layaSdk-Billing tag.
 */
fun logGetCurl(path: String, params: Map<String, Any>) {
    val url = "https://api.example/${path.removePrefix("/")}"
    LogUtil.d(
        "layaSdk-Billing",
        "curl -X GET '$url?${
            DeviceParams.buildSignedParams(params = params.mapValues { it.value.toString() }).entries.joinToString("&") { "${it.key}=${it.value}" }
        }'"
    )
}

/**
 * Logs a GET that has no parameters of its own.
 */
fun logGetPath(path: String) {
    logGetCurl(path, emptyMap())
}
