package app.buffer

import kotlinx.io.Source

/**
 * Returns true if there are no more bytes to read.
 */
fun Source.isExhausted(): Boolean = exhausted()
