/*
 * Exercises the byte helpers over kotlinx.io sources and buffers, and the charset-aware encode and
 * decode extensions. It checks that a read bounded by a byte count stops partway through the data,
 * leaving the rest for the next read. It also checks that characters the charset cannot represent
 * make encoding throw instead of being replaced.
 */
package app.buffer

import java.nio.charset.CharacterCodingException
import kotlinx.io.Buffer
import kotlinx.io.Source
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StringCodecTest {
    @Test
    fun helpersSkipAndReadBytes() {
        val buffer = Buffer().apply { write(byteArrayOf(1, 1, 2, 3, 4, 5, 6, 7)) }
        val source: Source = buffer
        // skipWhile keeps calling the lambda while it answers true. Each pass drops one leading 1,
        // so both 1s go, and at the 2 the lambda answers false without consuming anything.
        source.skipWhile { if (it[0] == 1.toByte()) { it.skip(1); true } else false }
        // Skips 2 and 3; the result is the number of bytes actually skipped.
        assertEquals(2L, source.skipAtMost(2))
        // The lambda reads through a ByteBuffer view. Taking one byte (the 4) consumes it from the
        // source, leaving 5, 6 and 7, hence the size of 3 below.
        source.readIntoByteBuffer { assertEquals(4.toByte(), it.get()) }
        assertEquals(3L, source.bufferSize())
        assertArrayEquals(byteArrayOf(5), buffer.readByteArray(1))
        assertTrue(buffer.isNotEmpty())
        assertArrayEquals(byteArrayOf(6, 7), source.readAllBytes())
        assertTrue(source.isExhausted())
        // Asking to skip past the end returns 0 instead of throwing.
        assertEquals(0L, source.skipAtMost(3))

        val sink = newBuffer()
        sink.write(byteArrayOf(1, 2, 3))
        assertEquals(3, sink.bufferSize())
    }

    @Test
    fun utf8RoundTripWithByteLimit() {
        // In UTF-8, h takes 1 byte, é takes 2, € takes 3 and ! takes 1, giving 7 in all.
        val bytes = "hé€!".encodeToBytes()
        assertEquals(7, bytes.size)
        val source = Buffer().apply { write(bytes) }
        // The 3-byte limit covers exactly h (1) and é (2), so € and ! are left for the unbounded
        // read.
        assertEquals("hé", source.readString(Charsets.UTF_8, 3))
        assertEquals("€!", source.readString())
        // A lone high surrogate has no UTF-8 encoding, and the encoder reports it as an error
        // instead of substituting a replacement.
        assertThrows(CharacterCodingException::class.java) { "a\uD800".encodeToBytes() }
    }

    @Test
    fun iso88591RoundTripWithByteLimit() {
        // ISO-8859-1 uses one byte per character, so é takes a single byte and the total is 5.
        val bytes = "café!".encodeToBytes(Charsets.ISO_8859_1)
        assertEquals(5, bytes.size)
        val source = Buffer().apply { write(bytes) }
        assertEquals("caf", source.readString(Charsets.ISO_8859_1, 3))
        assertEquals("é!", source.readString(Charsets.ISO_8859_1))
        assertFalse(source.isNotEmpty())
        // € has no ISO-8859-1 byte, so encoding fails.
        assertThrows(CharacterCodingException::class.java) { "€".encodeToBytes(Charsets.ISO_8859_1) }
    }
}
