/*
 * Charset-aware read and write helpers for kotlinx-io. UTF-8 uses kotlinx-io's own codec, and any
 * other charset uses a fresh java.nio decoder or encoder through CharsetCodec. Because a fresh
 * encoder reports unmappable characters, encodeToBytes throws on them rather than substituting.
 */
package app.buffer

import app.codec.decodeFrom
import app.codec.encodeString
import java.nio.charset.Charset
import kotlinx.io.InternalIoApi
import kotlinx.io.Source
import kotlinx.io.readByteArray
import kotlinx.io.readString as readUtf8

/**
 * Reads all bytes from this source.
 */
fun Source.readAllBytes(): ByteArray = readByteArray()

/**
 * Reads a string from this source using the specified charset.
 */
@OptIn(InternalIoApi::class)
fun Source.readString(charset: Charset = Charsets.UTF_8, byteCount: Int = Int.MAX_VALUE): String {
    // Check if the charset is UTF-8
    if (charset == Charsets.UTF_8) {
        // For UTF-8, read everything or at most the buffered byteCount
        return if (byteCount == Int.MAX_VALUE) {
            // Int.MAX_VALUE means no limit, so the whole source is decoded.
            readUtf8()
        } else {
            // Capping at the buffered size reads only bytes already present and never requests
            // more from the source. A limit of 100 with 40 bytes buffered reads 40.
            val bytesToRead = minOf(buffer.size, byteCount.toLong())
            // Unlike the non-UTF-8 path, where decodeFrom first requests byteCount bytes, this
            // never calls request, so an empty buffer gives an empty string.
            readUtf8(bytesToRead)
        }
    }
    // For non-UTF-8 charsets, decode with the charset's decoder
    return decodeFrom(charset.newDecoder(), this, byteCount)
}

/**
 * Encodes the string to bytes using the specified charset.
 */
fun String.encodeToBytes(charset: Charset = Charsets.UTF_8): ByteArray {
    // Check if the charset is UTF-8
    if (charset == Charsets.UTF_8) {
        // Malformed surrogates throw instead of being replaced.
        return encodeToByteArray(throwOnInvalidSequence = true)
    }
    // The whole string, from index 0 to its length, is encoded.
    return encodeString(charset.newEncoder(), this, 0, length)
}
