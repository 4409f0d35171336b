/*
 * Serializes a data map to JSON, URL-encodes it, and passes it to the listener, if one is set.
 */
package app.billing

import app.sdk.support.GsonProvider
import com.bravinex.LayaCallback
import java.net.URLEncoder

internal object CallbackDispatcher {
    var listener: LayaCallback? = null

    fun dispatch(type: String?, data: Map<String, Any?>) {
        listener?.callback(type, URLEncoder.encode(GsonProvider.gson.toJson(data)))
    }
}
