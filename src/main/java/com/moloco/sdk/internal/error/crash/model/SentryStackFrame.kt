package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stackframe for Sentry protocol
 */
@Serializable
internal class SentryStackFrame(
    val function: String,
    val module: String? = null,
    val filename: String? = null,
    val lineno: Int? = null,

    @SerialName("native")
    val isNative: Boolean? = null,

    @SerialName("in_app")
    val inApp: Boolean,
)
