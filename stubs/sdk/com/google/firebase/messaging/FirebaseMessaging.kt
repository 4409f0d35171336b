// Stand-in for Firebase Cloud Messaging, for runs and tests here: its servers can't be had. The
// token is generated once and kept; subscribed topics are kept; messages reach the service only
// where the host or a test hands one over.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

class FirebaseMessaging private constructor() {
    private val generatedToken: String by lazy {
        (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").also {
            Log.d(TAG, "token generated $it")
        }
    }

    /** Stand-in only: the topics subscribed to. */
    val topics: MutableSet<String> = CopyOnWriteArraySet()

    /** Set by a test: what the token fetch fails with (no network, say). */
    var tokenError: Exception? = null

    val token: Task<String>
        get() = TaskCompletionSource<String>().apply { tokenError?.let { setException(it) } ?: setResult(generatedToken) }.task

    fun subscribeToTopic(topic: String): Task<Void> {
        Log.d(TAG, "subscribeToTopic $topic")
        // Firebase rejects a topic name outside its allowed format; this stub takes any string.
        topics.add(topic)
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    companion object {
        internal const val TAG = "FirebaseMessaging"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {
        Log.d(FirebaseMessaging.TAG, "onMessageReceived ${message.data}")
    }

    open fun onNewToken(token: String) {
        Log.d(FirebaseMessaging.TAG, "onNewToken $token")
    }

    final override fun onBind(intent: Intent?): IBinder? = null
}

/** A message's data payload (the example host and tests build one). */
class RemoteMessage(val data: Map<String, String>)
