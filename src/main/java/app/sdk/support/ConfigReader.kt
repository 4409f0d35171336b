/*
 * Looks up application meta-data by key through the package manager, with a boolean variant and a
 * check of the debuggable flag.
 */
package app.sdk.support

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.bravinex.LayaInitProvider

/**
 * Reads the application's <meta-data> settings (the LAYA_* keys). A missing key gives null.
 */
object ConfigReader {
    fun getString(context: Context, key: String): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()

    /**
     * toBoolean is true only for "true" in any case, so "yes" gives false; only a missing key
     * gives default.
     */
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean =
        getString(context, key)?.toBoolean() ?: default

    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /** Reads [key] from the application LayaInitProvider holds. */
    operator fun invoke(key: String): String? = getString(LayaInitProvider.application!!, key)
}
