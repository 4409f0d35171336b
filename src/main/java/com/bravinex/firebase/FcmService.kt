/*
 * Handles Firebase Cloud Messaging: data messages of type "0" are logged as an analytics event and
 * shown as a notification, and new tokens are passed to AppsFlyer for uninstall tracking.
 * TopicHelper runs a chain of asynchronous callbacks. It subscribes to a topic bucket derived from
 * the install time, then fetches the current token, then hands the token to AppsFlyer. It uploads
 * the token to the server unless the stored token already contains it. Uploads run on one shared
 * coroutine scope in the companion object, and the token is stored only after the server replies
 * with code 0.
 */
package com.bravinex.firebase

import android.content.Context
import android.os.Bundle

import app.ads.FirebaseAdLogger
import app.network.refreshNotificationTokenCall
import app.sdk.support.getFirebaseToken
import app.sdk.support.getInstallTime
import app.sdk.support.logPostCurl
import app.sdk.support.setFirebaseToken
import app.sdk.support.showNotification

import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravinex.util.LogUtil

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FcmService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Messages carrying the af-uinstall-tracking key are dropped before any other handling, so
        // they never produce an event or a notification.
        if (message.data.containsKey("af-uinstall-tracking")) {
            return
        }

        if (message.data.containsKey("type")) {
            val type = message.data["type"]
            // Only type "0" is handled; other types and messages without a type are ignored. A
            // missing id, title or body becomes an empty string rather than suppressing the
            // notification.
            if (type == "0") {
                val params = Bundle()
                val pushId = message.data["id"] ?: ""
                params.putString("id", pushId)
                FirebaseAdLogger.logEvent("notificationProcess", params)
                showNotification(pushId, message.data["title"] ?: "", message.data["body"] ?: "")
            }
        }
    }

    /**
     * Only AppsFlyer learns of the new token here; the server upload happens through TopicHelper's
     * token fetch.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
        LogUtil.d(
            "layaSdk",
            "onNewToken: token synced to AppsFlyer for uninstall tracking"
        )
    }

    companion object {
        /**
         * Shared by every upload launched from onTokenFetched. SupervisorJob keeps one failed
         * upload from cancelling the others, IO keeps the network call off the main thread, and
         * the handler logs uncaught exceptions.
         */
        private val scope =
            CoroutineScope(SupervisorJob() + Dispatchers.IO + object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    LogUtil.e(
                        "layaSdk.Firebase",
                        "Unhandled coroutine exception: ${exception.message}"
                    )
                }
            })
    }

    object TopicHelper {
        fun subscribeTopic(context: Context) {
            // For a non-negative install time, modulo 10 picks one of ten buckets; for example,
            // 1700000000123 gives 3 and the topic all3.
            val topic = "all${getInstallTime(0L) % 10}"
            LogUtil.d(
                "layaSdk",
                "subscribe topic : $topic"
            )

            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task ->
                    onTopicSubscribed(context, task)
                }
        }

        private fun onTopicSubscribed(context: Context, task: Task<Void>) {
            LogUtil.d(
                "layaSdk",
                "subscribe ${task.isSuccessful}"
            )
            // The token is fetched whether or not the subscription succeeded.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { tokenTask ->
                    onTokenFetched(context, tokenTask)
                }
        }

        private fun onTokenFetched(context: Context, tokenTask: Task<String>) {
            LogUtil.d(
                "layaSdk",
                "subscribe token ${if (tokenTask.isSuccessful) tokenTask.result else tokenTask.exception}"
            )
            // A failed task has no result to read, so nothing is uploaded.
            if (!tokenTask.isSuccessful) return
            if (tokenTask.result != null) {
                // Update AppsFlyer with the token for uninstall tracking
                AppsFlyerLib.getInstance().updateServerUninstallToken(context, tokenTask.result!!)
            }

            // Upload only when the stored token does not already contain this one, so an unchanged
            // token is not resent. The new token is stored once the server has accepted it, so a
            // failed upload is tried again with the next fetch.
            if (!getFirebaseToken().contains(tokenTask.result)) {
                scope.launch {
                    logPostCurl(
                        "layaSdk",
                        "api/v1/refresh_notification_token", mapOf(
                            "plat" to "1",
                            "token" to tokenTask.result,
                        )
                    )
                    val response = refreshNotificationTokenCall(
                        tokenTask.result!!
                    )
                    // A null response is treated like any non-zero code.
                    if (response?.code == 0) setFirebaseToken(tokenTask.result!!)
                }
            }
        }
    }
}
