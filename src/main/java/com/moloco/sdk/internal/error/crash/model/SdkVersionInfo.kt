package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

/**
 * Sentry SDK information
 */
@Serializable
internal class SdkVersionInfo(
    val name: String = "moloco.sentry.android",
    val version: String,
)
