package app.buffer

import kotlinx.io.Buffer
import kotlinx.io.InternalIoApi
import kotlinx.io.Source

/**
 * Empty source constant.
 */
private val emptySource: Source = Buffer()

/**
 * Skips at most the specified number of bytes and returns the actual number of bytes skipped.
 */
@OptIn(InternalIoApi::class)
fun Source.skipAtMost(bytes: Long): Long {
    // At the end of the stream, request can load fewer bytes than asked for, so the skip is capped
    // at what is actually buffered.
    request(bytes)
    val availableBytes = minOf(bytes, bufferSize())
    buffer.skip(availableBytes)
    return availableBytes
}

/**
 * Returns the number of bytes in the buffer.
 */
@OptIn(InternalIoApi::class)
fun Source.bufferSize(): Long = buffer.size

/**
 * Skips data while the predicate returns true.
 */
@OptIn(InternalIoApi::class)
fun Source.skipWhile(block: (Buffer) -> Boolean) {
    // The block must consume bytes from the buffer, or it runs again on the same data until it
    // returns false.
    while (!exhausted()) {
        if (!block(buffer)) {
            return
        }
    }
}
