package app.sdk.support

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the application and gives access to the "CocosUtil" preferences.
 */
internal object CocosUtilHolder {
    internal interface ReadyCallback {
        fun onReady()
    }

    var readyCallback: ReadyCallback? = null

    var application: Application? = null

    /**
     * Throws NullPointerException until application is set, and each read looks the preferences up
     * again.
     */
    val preferences: SharedPreferences
        get() = application!!.getSharedPreferences("CocosUtil", Context.MODE_PRIVATE)
}
