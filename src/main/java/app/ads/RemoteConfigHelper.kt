/*
 * Wraps a single Firebase Remote Config instance that init creates and starts fetching, and the
 * getters read whatever values are active when they are called. Because fetchAndActivate runs
 * asynchronously, getters called before it finishes see defaults or earlier activated values, and
 * fetchSucceeded turns true only after a successful fetch. Until init runs, each getter returns
 * its fallback: false, true, 0, an empty string or "applovin".
 */
package app.ads

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bravinex.util.LogUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Firebase Remote Config wrapper.
 */
object RemoteConfigHelper {
    var remoteConfig: FirebaseRemoteConfig? = null
    var fetchSucceeded = false

    fun init(context: Context) {
        // Firebase must be initialized before FirebaseRemoteConfig.getInstance is called.
        FirebaseApp.initializeApp(context)
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val settings = FirebaseRemoteConfigSettings.Builder().apply {
            // Fetches made within an hour of the last one are served from cache rather than from
            // the backend.
            setMinimumFetchIntervalInSeconds(3600L)
        }.build()
        remoteConfig?.setConfigSettingsAsync(settings)
        remoteConfig?.fetchAndActivate()?.addOnSuccessListener(::onFetchSuccess)
        LogUtil.d("layaSdk", "init firebase success!!")
    }

    /**
     * The updated flag is ignored, so success is recorded whether or not new values were
     * activated.
     */
    private fun onFetchSuccess(updated: Boolean?) {
        LogUtil.d("layaSdk", "fetch firebase config success!!")
        fetchSucceeded = true
    }

    fun getBool(key: String): Boolean {
        val value = remoteConfig?.getBoolean(key)
        LogUtil.d("layaSdk", "getBool $key $value")
        return value ?: false
    }

    fun getBooleanOrTrue(key: String): Boolean {
        val rc = remoteConfig
        if (rc == null) {
            LogUtil.d("layaSdk", "getBoolean $key true (default: true, no remote config)")
            return true
        }
        // getKeysByPrefix can also return longer keys that share the prefix, so an exact match is
        // checked. A key missing from remote config yields true rather than the library default of
        // false.
        val contains = rc.getKeysByPrefix(key).contains(key)
        val value = if (contains) rc.getBoolean(key) else true
        LogUtil.d("layaSdk", "getBoolean $key $value (default: true, exists: $contains)")
        return value
    }

    fun getLong(key: String): Long {
        val value = remoteConfig?.getLong(key)
        LogUtil.d("layaSdk", "getLong $key $value")
        return value ?: 0L
    }

    fun getString(key: String): String {
        val value = remoteConfig?.getString(key)
        LogUtil.d("layaSdk", "getString $key $value")
        return value ?: ""
    }

    /**
     * Returns the attribution network, falling back to "applovin" when the value is missing or blank.
     */
    fun getAttributionNetwork(): String {
        // Both null, when init has not run, and a blank string fall back to "applovin".
        val value = remoteConfig?.getString("attribution_network_applovin")
            .let { if (it.isNullOrBlank()) "applovin" else it }
        LogUtil.d("layaSdk", "getString attribution_network_applovin $value (default: applovin)")
        return value
    }
}
