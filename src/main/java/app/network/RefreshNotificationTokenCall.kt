/*
 * Sends a notification token with plat 1 through the signed refresh endpoint on the IO dispatcher.
 */
package app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshNotificationTokenCall(token: String) = withContext(Dispatchers.IO) {
    ApiCalls.api.refreshNotificationToken(
        DeviceParams.buildSignedParams(
            params = mapOf(
                "plat" to "1",
                "token" to token,
            )
        )
    )
}
