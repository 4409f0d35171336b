package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

// Describes the runtime in which the event occurred
@Serializable
internal class RuntimeContext(
    val name: String = "ART",
    val version: String? = null,
)
