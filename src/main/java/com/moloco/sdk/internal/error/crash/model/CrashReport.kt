/*
 * Serializable crash-event model; platform, level and user take defaults when not given, and the
 * nested Contexts groups optional device, OS, runtime and trace details.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The crash event that CrashReportEncoder writes as the envelope's payload.
 */
@Serializable
internal class CrashReport(
    @SerialName("event_id") val eventId: String,
    val timestamp: String,
    val platform: String = "java",
    val level: String = "fatal",
    val exception: ExceptionValues,
    val threads: ThreadValues? = null,
    val contexts: Contexts,
    val sdk: SdkVersionInfo,
    val user: SentryUser = SentryUser(),
) {
    /**
     * The nested class needs its own annotation to be serialized as the contexts field.
     */
    @Serializable
    internal class Contexts(
        val device: DeviceContext? = null,
        val os: OsContext? = null,
        val runtime: RuntimeContext? = null,
        val trace: TraceContext? = null,
    )
}
