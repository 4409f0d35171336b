/*
 * Thin wrapper over SharedPreferences where every write is applied asynchronously; any call before
 * preferences is assigned throws UninitializedPropertyAccessException.
 */
package common

import android.content.SharedPreferences

/**
 * The SDK's own store: the "myevent" preferences that start-up assigns to [preferences].
 */
object LocalStorage {
    lateinit var preferences: SharedPreferences

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * Stays true until markFirstLaunchDone writes false.
     */
    fun isFirstLaunch(): Boolean = preferences.getBoolean("first_launch", true)

    fun markFirstLaunchDone() {
        preferences.edit().putBoolean("first_launch", false).apply()
    }
}
