/*
 * Holds optional device facts for a crash report; every field defaults to null, and the screen
 * sizes serialize under snake_case keys.
 */
package com.moloco.sdk.internal.error.crash.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class DeviceContext(
    val model: String? = null,
    val family: String? = null,
    val arch: String? = null,
    val locale: String? = null,
    @SerialName("screen_height_pixels") val screenHeightPixels: Int? = null,
    @SerialName("screen_width_pixels") val screenWidthPixels: Int? = null,
    val simulator: Boolean? = null,
)
