/*
 * The preferences file opens on first use of prefs, so LayaInitProvider.application must be set by
 * then. Writes go through apply, which returns before the data reaches disk.
 */
package app.sdk.support

import android.content.Context
import android.content.SharedPreferences
import com.bravinex.LayaInitProvider

/**
 * Preferences kept in the "launcher" file.
 */
internal object LauncherPrefs {
    private const val PREF_NAME = "launcher"

    val prefs: SharedPreferences by lazy {
        LayaInitProvider.application!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Takes the value before the key, unlike the other setters.
     */
    fun putInt(value: Int, key: String) {
        prefs.edit()?.putInt(key, value)?.apply()
    }

    /**
     * An absent key reads as 0, the same as a stored 0.
     */
    fun getInt(key: String): Int {
        return prefs.getInt(key, 0)
    }

    fun putFloat(key: String, value: Float) {
        prefs.edit()?.putFloat(key, value)?.apply()
    }

    fun getFloat(key: String): Float {
        return prefs.getFloat(key, 0f)
    }

    fun putString(key: String, value: String) {
        prefs.edit()?.putString(key, value)?.apply()
    }
}
