/*
 * Serializable exception record where only type is required; the threadId property is serialized
 * under the key thread_id.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SentryException(
    val type: String,
    val module: String? = null,
    val value: String?=null,
    @SerialName("thread_id")
    val threadId: Long? = null,
    val mechanism: SentryMechanism? = null,
    val stacktrace: SentryStacktrace? = null,
)
