/*
 * Serializable list of thread entries, written under the JSON key "values".
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.Serializable

@Serializable
internal class ThreadValues(val values: List<SentryThread>)
