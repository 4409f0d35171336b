package app.buffer

import kotlinx.io.Buffer
import kotlinx.io.readByteArray as readSourceBytes

/**
 * Reads [size] bytes from this buffer, all buffered bytes by default.
 */
fun Buffer.readByteArray(size: Int = this.size.toInt()): ByteArray {
    // The default is taken from this buffer's size at call time, so a call without arguments
    // drains every buffered byte.
    return readSourceBytes(size)
}
