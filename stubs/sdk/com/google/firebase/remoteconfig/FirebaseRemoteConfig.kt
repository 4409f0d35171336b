// Stand-in for Firebase Remote Config, for runs and tests here: its servers can't be had. The
// "server" values are a JSON object read from the file that the system property remote.config
// names, or the values a test gives; fetchAndActivate makes them active. Before that every
// getter answers Firebase's static defaults (false, 0, "").
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var active: Map<String, String> = emptyMap()
    @Volatile
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        Log.d(TAG, "setConfigSettingsAsync minimumFetchInterval=${settings.minimumFetchIntervalInSeconds}s")
        this.settings = settings
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun fetchAndActivate(): Task<Boolean> {
        // Firebase skips the network fetch while the last one is younger than
        // minimumFetchIntervalInSeconds and completes the task later; this stub ignores the stored
        // settings, reads the values again on every call and completes before returning.
        val source = TaskCompletionSource<Boolean>()
        try {
            val fetched = serverValues()
            val changed = fetched != active
            active = fetched
            Log.d(TAG, "fetchAndActivate activated=$changed $fetched")
            source.setResult(changed)
        } catch (e: Exception) {
            Log.e(TAG, "fetchAndActivate failed: $e")
            source.setException(e)
        }
        return source.task
    }

    fun getKeysByPrefix(prefix: String): Set<String> = active.keys.filter { it.startsWith(prefix) }.toSet()

    fun getBoolean(key: String): Boolean = active[key]?.let { TRUE.matches(it) } ?: false

    fun getLong(key: String): Long = active[key]?.trim()?.toLongOrNull() ?: 0L

    fun getString(key: String): String = active[key] ?: ""

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private val TRUE = Regex("^(1|true|t|yes|y|on)$", RegexOption.IGNORE_CASE)
        private val instance = FirebaseRemoteConfig()
        @Volatile
        private var given: Map<String, String>? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        /** Stand-in only: the values the next fetch finds on the "server", in place of the file. */
        @JvmStatic
        fun setServerValues(values: Map<String, Any>) {
            given = values.mapValues { it.value.toString() }
        }

        /** Stand-in only: forgets the given and the active values (the file is read again). */
        @JvmStatic
        fun reset() {
            given = null
            instance.active = emptyMap()
        }

        private fun serverValues(): Map<String, String> {
            given?.let { return it }
            val path = System.getProperty("remote.config") ?: return emptyMap()
            val json = JSONObject(File(path).readText())
            return json.keys().asSequence().associateWith { json.get(it).toString() }
        }
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L
        fun setMinimumFetchIntervalInSeconds(duration: Long) = apply { minimumFetchIntervalInSeconds = duration }
        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
