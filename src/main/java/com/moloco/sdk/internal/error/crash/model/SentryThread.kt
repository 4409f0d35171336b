/*
 * Serializable thread entry; threadId is written under the JSON key "id", and name and stacktrace
 * default to null.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SentryThread(
    @SerialName("id") val threadId: Long,
    val crashed: Boolean,
    val name: String? = null,
    val stacktrace: SentryStacktrace? = null
)
