/*
 * Serializes a CrashReport to JSON through one shared, preconfigured Json instance.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

internal object CrashReportEncoder {
    private val json = Json { configureJson() }

    private fun JsonBuilder.configureJson() {
        encodeDefaults = true
        // Null-valued properties are omitted instead of written as null.
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    fun encode(report: CrashReport): String =
        json.encodeToString(CrashReport.serializer(), report)
}
