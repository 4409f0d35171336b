/*
 * Creates empty in-memory sinks and reports a sink's buffered byte count as Int.
 */
package app.buffer

import kotlinx.io.Buffer
import kotlinx.io.InternalIoApi
import kotlinx.io.Sink

fun newBuffer(): Sink = Buffer()

@OptIn(InternalIoApi::class)
fun Sink.bufferSize(): Int {
    return buffer.size.toInt()
}
