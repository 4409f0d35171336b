/*
 * Resolves config values by preferring remote config, used only after a successful fetch and only
 * when the exact key is present, then the local override maps, then a default. The attribution
 * source type only chooses which stored network string is returned.
 */
package app.billing

import app.ads.RemoteConfigHelper
import common.LocalStorage

internal object AttributionConfig {
    val boolOverrides = mutableMapOf<String, Boolean>()
    val stringOverrides = mutableMapOf<String, String>()

    fun getAttributionSourceType(): String {
        val key = "attribution_source_type"
        var value: String? = null
        RemoteConfigHelper.remoteConfig?.takeIf { RemoteConfigHelper.fetchSucceeded }?.let { config ->
            if (config.getKeysByPrefix(key).contains(key)) {
                config.getString(key).takeIf { it.isNotBlank() }?.let { value = it }
            }
        }
        val result = value ?: stringOverrides[key] ?: "um"
        // A resolved value of "af" reads at_network_af and any other value, including the default
        // "um", reads at_network; an empty string comes back if nothing is stored.
        return if (result == "af") LocalStorage.getString("at_network_af", "") else LocalStorage.getString("at_network", "")
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        RemoteConfigHelper.remoteConfig?.takeIf { RemoteConfigHelper.fetchSucceeded }?.let { config ->
            if (config.getKeysByPrefix(key).contains(key)) return config.getBoolean(key)
        }
        return boolOverrides[key] ?: defaultValue
    }
}
