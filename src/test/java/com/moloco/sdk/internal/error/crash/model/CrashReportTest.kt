/*
 * Pins the exact JSON the crash reporter sends and the envelope that frames it. The first test
 * builds a report with the required fields and a few optional ones. It expects the encoder to add
 * fixed values (platform java, level fatal, os name Android, the sdk name and a user ip
 * placeholder) and to leave out every null field. The second test checks the three
 * newline-separated lines of an envelope: a header with the event id and send time, an item header
 * with the payload length, then the payload.
 */
package com.moloco.sdk.internal.error.crash.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashReportTest {
    @Test
    fun encodesDefaultsAndLeavesOutNulls() {
        val report = CrashReport(
            eventId = "e1",
            timestamp = EnvelopeWriter.formatTimestamp(0),
            exception = ExceptionValues(listOf(SentryException(
                "java.lang.IllegalStateException", value = "boom",
                mechanism = SentryMechanism("UncaughtExceptionHandler", handled = false),
                stacktrace = SentryStacktrace(listOf(SentryStackFrame("run", lineno = 7, inApp = true)))
            ))),
            threads = ThreadValues(listOf(SentryThread(1, crashed = true))),
            contexts = CrashReport.Contexts(os = OsContext(apiLevel = 35), trace = TraceContext("t1", "s1")),
            sdk = SdkVersionInfo(version = "1.0"),
        )
        assertEquals(
            """{"event_id":"e1","timestamp":"1970-01-01T00:00:00.000Z","platform":"java","level":"fatal",""" +
                """"exception":{"values":[{"type":"java.lang.IllegalStateException","value":"boom",""" +
                """"mechanism":{"type":"UncaughtExceptionHandler","handled":false},""" +
                """"stacktrace":{"frames":[{"function":"run","lineno":7,"in_app":true}]}}]},""" +
                """"threads":{"values":[{"id":1,"crashed":true}]},""" +
                """"contexts":{"os":{"name":"Android","api_level":35},"trace":{"trace_id":"t1","span_id":"s1"}},""" +
                """"sdk":{"name":"moloco.sentry.android","version":"1.0"},"user":{"ip_address":"{{auto}}"}}""",
            CrashReportEncoder.encode(report)
        )
    }

    @Test
    fun envelopeHasHeaderItemHeaderAndPayloadLines() {
        val id = EnvelopeWriter.generateId()
        // The event id is 32 lowercase hex characters with no dashes.
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        // The é takes two bytes in UTF-8, so the payload's 11 characters give a length of 12: the
        // item header counts bytes, not characters.
        val payload = """{"msg":"é"}"""
        val lines = EnvelopeWriter.buildEnvelope(id, "2024-01-02T03:04:05.000Z", payload)
            .toString(Charsets.UTF_8).split("\n")
        assertEquals("""{"event_id":"$id","sent_at":"2024-01-02T03:04:05.000Z"}""", lines[0])
        assertEquals("""{"type":"event","length":12}""", lines[1])
        assertEquals(payload, lines[2])
        // Exactly three lines means there is no trailing newline after the payload.
        assertEquals(3, lines.size)
    }
}
