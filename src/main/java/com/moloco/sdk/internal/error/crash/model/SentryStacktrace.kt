/*
 * Serializable wrapper holding a thread's stack frames as a "frames" JSON array.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class SentryStacktrace(val frames: List<SentryStackFrame>)
