/*
 * Lets a ByteBuffer-based reader consume bytes straight from a kotlinx-io Source's head segment.
 * The segment's array is wrapped rather than copied, handed to the block, and the consumed count
 * is skipped.
 */
package app.buffer

import java.nio.ByteBuffer
import kotlinx.io.InternalIoApi
import kotlinx.io.Source
import kotlinx.io.UnsafeIoApi
import kotlinx.io.unsafe.UnsafeBufferOperations

/**
 * Passes the readable bytes of the first buffered segment to [block] as a ByteBuffer
 * and skips as many bytes as the block consumed.
 */
@OptIn(InternalIoApi::class, UnsafeIoApi::class)
fun Source.readIntoByteBuffer(block: (ByteBuffer) -> Unit) {
    // Fails on an empty buffer and on negative or too large read counts
    UnsafeBufferOperations.readFromHead(buffer) { array, start, end ->
        val byteBuffer: ByteBuffer = ByteBuffer.wrap(array, start, end - start)
        // The limit is end, so the block cannot read past the segment's readable bytes.
        block(byteBuffer)

        // ByteBuffer.wrap sets the position to start, so position minus start is the number of
        // bytes the block consumed. For example, start 4 and position 10 skip 6 bytes.
        val position = byteBuffer.position()
        position - start
    }
}
