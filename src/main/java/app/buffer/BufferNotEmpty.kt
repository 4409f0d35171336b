package app.buffer

import kotlinx.io.Buffer

/**
 * Returns true if the buffer contains data.
 */
fun Buffer.isNotEmpty(): Boolean = !exhausted()
