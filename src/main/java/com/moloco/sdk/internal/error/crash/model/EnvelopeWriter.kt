/*
 * Packs a report JSON into envelope bytes: an event-id and send-time header line, an item header
 * line giving type and byte length, then the payload; the other two methods supply the id and time
 * strings.
 */
package com.moloco.sdk.internal.error.crash.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Builds an envelope: envelope header line, item header line, then the event payload.
internal object EnvelopeWriter {
    /**
     * Yields 32 hex characters: a random UUID with its four dashes removed.
     */
    fun generateId(): String =
        UUID.randomUUID().toString().replace("-", "")

    fun formatTimestamp(timeMillis: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(timeMillis)
    }

    fun buildEnvelope(eventId: String, sentAt: String, reportJson: String): ByteArray {
        val payload = reportJson.toByteArray(Charsets.UTF_8)
        val envelopeHeaders = buildJsonObject {
            put("event_id", eventId)
            put("sent_at", sentAt)
        }.toString()
        val itemHeaders = buildJsonObject {
            put("type", "event")
            // Byte count after UTF-8 encoding, not character count, so a two-byte character counts
            // twice.
            put("length", payload.size)
        }.toString()
        val headerPart = "$envelopeHeaders\n$itemHeaders\n".toByteArray(Charsets.UTF_8)
        return headerPart + payload
    }
}
