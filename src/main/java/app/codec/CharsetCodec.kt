/*
 * Decodes source bytes and encodes strings with java.nio charset coders; StringCodec uses these
 * for charsets other than UTF-8.
 */
package app.codec

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import kotlinx.io.InternalIoApi
import kotlinx.io.Source
import kotlinx.io.readByteArray

/**
 * Decodes at most [byteCount] bytes of [source] with [decoder]; fewer when the source ends first.
 */
@OptIn(InternalIoApi::class)
fun decodeFrom(decoder: CharsetDecoder, source: Source, byteCount: Int): String {
    source.request(byteCount.toLong())
    // request may buffer more or fewer than byteCount bytes, so taking the minimum reads what is
    // there up to the limit: asking for 10 with 6 left gives 6.
    val bytes = source.readByteArray(minOf(source.buffer.size, byteCount.toLong()).toInt())
    return decoder.decode(ByteBuffer.wrap(bytes)).toString()
}

/**
 * Encodes the characters of [string] from index [from] (inclusive) to [to] (exclusive) with [encoder].
 */
fun encodeString(encoder: CharsetEncoder, string: String, from: Int, to: Int): ByteArray {
    val encoded = encoder.encode(CharBuffer.wrap(string, from, to))
    // The encoder's buffer can be larger than its content, so only the remaining bytes are copied
    // out.
    return ByteArray(encoded.remaining()).also { encoded.get(it) }
}
