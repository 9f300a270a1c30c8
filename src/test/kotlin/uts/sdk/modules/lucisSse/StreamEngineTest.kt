/*
 * Tests StreamEngine with no network and no looper. FakePlatform supplies a clock and timers that
 * only fire inside advance(). Script records each transport the engine asks for and lets the test
 * fire onOpen, onBytes, onEnded and onError by hand. Each Rig builds and starts one engine on a
 * URL with a query and fragment, so every step is deterministic and can be checked through the
 * Recorder's lines right after it happens.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine as Index.kt joins it, with a test clock and a scripted transport in Android's place. */
class StreamEngineTest {
    /**
     * Building a Rig already calls start(), so the first transport spec exists before the test
     * does anything. events.last() always targets the newest connection attempt.
     */
    private class Rig(setup: ConnectStreamOptions.() -> Unit = {}) {
        val platform = FakePlatform()
        val script = Script()
        val recorder = Recorder()
        val engine = StreamEngine("t", recorder.options("http://host/s?k=v#h", setup), platform, script.factory).also { it.start() }
        val lines get() = recorder.lines
    }

    /**
     * A 100 ms first delay with no jitter makes retry delays exact. With the default multiplier
     * they go 100, then 200, as the attempts test shows.
     */
    private fun retrying(maxAttempts: Number = 3, policy: StreamRetryPolicyOptions? = null) =
        StreamReconnectOptions(enabled = true, maxAttempts = maxAttempts, initialDelayMs = 100, jitterRatio = 0, policy = policy)

    @Test
    fun connectIdleAndTotalTimeoutsEndWithTimeout() {
        val connect = Rig { connectTimeoutMs = 500 }
        // One ms short of the 500 ms connect timeout nothing has happened yet. The spec also
        // passes that timeout on to the transport.
        connect.platform.advance(499)
        assertEquals(listOf<String>(), connect.lines)
        assertEquals(500, connect.script.specs.single().connectTimeoutMs)
        connect.platform.advance(1)
        assertEquals(listOf("error:9098004", "complete:timeout"), connect.lines)
        val idle = Rig { idleTimeoutMs = 300 }
        // The ping comment at 200 ms counts as activity and restarts the 300 ms idle timer. 299 ms
        // later there is still no error, and the next ms fires it.
        idle.script.open()
        idle.platform.advance(200)
        idle.script.send(": ping\n")
        idle.platform.advance(299)
        assertEquals(listOf("open:200"), idle.lines)
        idle.platform.advance(1)
        assertEquals(listOf("open:200", "error:9098005", "complete:timeout"), idle.lines)
        val total = Rig { totalTimeoutMs = 1000 }
        total.script.open()
        total.script.send("data: a\n\n")
        // Messages do not extend the total timeout: it still fires 1000 ms after start.
        total.platform.advance(1000)
        assertEquals(listOf("open:200", "message:a", "error:9098006", "complete:timeout"), total.lines)
        val idleRetried = Rig { idleTimeoutMs = 300; reconnect = retrying() }
        idleRetried.script.open()
        idleRetried.platform.advance(300)
        // With reconnect on, an idle timeout aborts transport 0, the first one.
        assertEquals(listOf(0), idleRetried.script.aborted)
        val totalRetried = Rig { totalTimeoutMs = 1000; reconnect = retrying() }
        totalRetried.script.open()
        totalRetried.platform.advance(5000)
        // A total timeout ends the connection even though retries remain: no retry line appears
        // before the completion.
        assertEquals(listOf("open:200", "error:9098006", "complete:timeout"), totalRetried.lines)
    }

    @Test
    fun parsesSseLines() {
        val rig = Rig()
        rig.script.open()
        // A CR at the end of one chunk and an LF at the start of the next make a single line end.
        // Event a and data b therefore stay in one message.
        rig.script.send("event: a\r")
        rig.script.send("\ndata: b\r\n\r\n")
        // In this chunk the comment is skipped, and "data: a" and "data:b" (no space, ended by a
        // lone CR) join as "a\nb". The id holding NUL is ignored, so that message's id stays
        // empty. "retry: soon" is ignored, while "retry: 2500" raises a server retry with attempt
        // 0. "event: only" with no data is still delivered. "id: 9" followed by a blank line sends
        // nothing but sets the last event id. The unterminated "data: cut" is dropped at the end.
        rig.script.send(":comment\r\ndata: a\r\ndata:b\rid: x\u0000y\nretry: soon\nretry: 2500\nevent: ping\n\nevent: only\n\nid: 9\n\ndata: cut")
        rig.script.end()
        assertEquals(listOf("a::b", "ping::a\nb", "only::"), rig.recorder.messages.map { it.event + ":" + it.id + ":" + it.data })
        assertEquals(listOf("server:2500:0"), rig.recorder.retries.map { "" + it.source + ":" + it.delayMs + ":" + it.attempt })
        assertEquals("9", rig.recorder.complete!!.lastEventId)
    }

    @Test
    fun rejectsBadUtf8AndDropsTheBom() {
        // Each sequence runs in its own fresh rig and must end the connection with 9098009 once
        // its bytes arrive.
        val bad = listOf(intArrayOf(0xC0, 0x80), intArrayOf(0xED, 0xA0, 0x80), intArrayOf(0xE4, 0x41, 0x41), intArrayOf(0xF5, 0x80, 0x80, 0x80))
        for (sequence in bad) {
            val rig = Rig()
            rig.script.open()
            rig.script.events.last().onBytes(bytes(*sequence))
            assertEquals(listOf("open:200", "error:9098009", "complete:error"), rig.lines)
        }
        val cut = Rig()
        cut.script.open()
        // The stream ends while these bytes are still pending. That end is reported as the same
        // 9098009 error, not as a remote-end completion.
        cut.script.events.last().onBytes(bytes(0xE4, 0xB8))
        cut.script.end()
        assertEquals(listOf("open:200", "error:9098009", "complete:error"), cut.lines)
        val bom = Rig()
        bom.script.open()
        // A leading byte order mark is dropped before the field is parsed, and a surrogate pair
        // comes through decoding intact.
        bom.script.send("\uFEFFdata: \uD83D\uDE00\n\n")
        assertEquals(listOf("open:200", "message:\uD83D\uDE00"), bom.lines)
    }

    @Test
    fun enforcesMessageAndBufferLimits() {
        val message = Rig { maxMessageBytes = 1024 }
        message.script.open()
        // 1025 bytes of data exceed maxMessageBytes 1024, so the connection fails with 9098013.
        message.script.send("data: " + "x".repeat(1025) + "\n\n")
        assertEquals(listOf("open:200", "error:9098013", "complete:error"), message.lines)
        val buffer = Rig { maxBufferBytes = 1024 }
        buffer.script.open()
        // Together the two chunks hold 1043 bytes (1007 + 36) with no message finished. That
        // passes maxBufferBytes 1024, and the failure is 9098012.
        buffer.script.send("data: " + "x".repeat(1000) + "\n")
        buffer.script.send("data: " + "x".repeat(30))
        assertEquals(listOf("open:200", "error:9098012", "complete:error"), buffer.lines)
    }

    @Test
    fun remoteEndPolicies() {
        // remoteEnd "never" stops a normal end from reconnecting, even though attempts remain.
        val never = Rig { reconnect = retrying(policy = StreamRetryPolicyOptions(remoteEnd = "never")) }
        never.script.open()
        never.script.end()
        assertEquals(listOf("open:200", "complete:remote-end"), never.lines)
        // "before-first-message" retries an end only while no message has arrived. The first end,
        // with no message, retries after 100 ms. Once "a" has arrived, the second end completes.
        // The server's retry field is reported before the message itself.
        val afterMessage = Rig { reconnect = retrying(policy = StreamRetryPolicyOptions(remoteEnd = "before-first-message")) }
        afterMessage.script.open()
        afterMessage.script.end()
        afterMessage.platform.advance(100)
        afterMessage.script.open()
        afterMessage.script.send("retry: 700\ndata: a\n\n")
        afterMessage.script.end()
        assertEquals(listOf("open:200", "retry:client:100", "open:200:reconnected", "retry:server:700", "message:a", "complete:remote-end"), afterMessage.lines)
    }

    @Test
    fun failuresBackOffUntilAttemptsOrBudgetRunOut() {
        // maxAttempts 2 allows two retries, at 100 and then 200 ms, and each error line comes
        // before its retry line. The third failure completes with reconnect-exhausted.
        val attempts = Rig { reconnect = retrying(maxAttempts = 2) }
        repeat(3) {
            attempts.script.events.last().onError(9098003, "refused")
            attempts.platform.advance(1000)
        }
        assertEquals(listOf("error:9098003", "retry:client:100", "error:9098003", "retry:client:200", "error:9098003", "complete:reconnect-exhausted"), attempts.lines)
        // With multiplier 1 every delay is 100 ms. After two retries 200 ms have passed, and a
        // third wait would bring the total to 300 ms, beyond maxElapsedMs 250. The budget
        // therefore runs out with only two retries recorded.
        val budget = Rig { reconnect = retrying(maxAttempts = 10, policy = StreamRetryPolicyOptions(maxElapsedMs = 250)); reconnect!!.multiplier = 1 }
        repeat(3) {
            budget.script.events.last().onError(9098003, "refused")
            budget.platform.advance(100)
        }
        assertEquals("complete:retry-budget-exhausted", budget.lines.last())
        assertEquals(2, budget.recorder.retries.size)
    }

    @Test
    fun statusListsAndRetryAfter() {
        // A status code on both lists is treated as non-retryable.
        val both = Rig { reconnect = retrying(policy = StreamRetryPolicyOptions(retryableStatusCodes = _uA(503), nonRetryableStatusCodes = _uA(503))) }
        both.script.open(503)
        assertEquals(listOf("error:9098007", "complete:error"), both.lines)
        // Once retryableStatusCodes is given, a status not on it, such as 404, is not retried.
        val unlisted = Rig { reconnect = retrying(policy = StreamRetryPolicyOptions(retryableStatusCodes = _uA(503))) }
        unlisted.script.open(404)
        assertEquals(listOf("error:9098007", "complete:error"), unlisted.lines)
        // Retry-After 120 seconds is 120000 ms, which is capped to maxRetryAfterMs 5000. So there
        // is no new request at 4999 ms, and the second spec appears at exactly 5000.
        val capped = Rig { reconnect = retrying(policy = StreamRetryPolicyOptions(respectRetryAfter = true, maxRetryAfterMs = 5000)) }
        capped.script.open(429, _uA(StreamHeader("retry-after", "120")))
        capped.platform.advance(4999)
        assertEquals(1, capped.script.specs.size)
        capped.platform.advance(1)
        assertEquals(listOf("error:9098007", "retry:retry-after:5000"), capped.lines)
        assertEquals(2, capped.script.specs.size)
    }

    @Test
    fun terminalMatchRules() {
        val sources = mutableListOf<String>()
        val matched = Rig {
            // Both the event and the data match here, and the source reports data. deliverMessage
            // passes the terminal message to onMessage before completion, with its untrimmed data
            // " [DONE] ".
            terminal = StreamTerminalOptions(enabled = true, dataEquals = _uA("[DONE]"), eventEquals = _uA("end"), deliverMessage = true)
            onTerminal = { sources.add(it.source + ":" + it.message.data) }
        }
        matched.script.open()
        matched.script.send("event: end\ndata:  [DONE] \n\n")
        assertEquals(listOf("data: [DONE] "), sources)
        assertEquals(listOf("open:200", "message: [DONE] ", "complete:terminal-message"), matched.lines)
        // With trimData false, " [DONE]" (one space left after the field's own space is removed)
        // no longer matches. It is delivered as a plain message and the stream stays open.
        val untrimmed = Rig { terminal = StreamTerminalOptions(enabled = true, dataEquals = _uA("[DONE]"), trimData = false) }
        untrimmed.script.open()
        untrimmed.script.send("data:  [DONE]\n\n")
        assertEquals(listOf("open:200", "message: [DONE]"), untrimmed.lines)
    }

    @Test
    fun batchesByCountAndIntervalAndFlushesOnFinish() {
        val batches = mutableListOf<String>()
        val rig = Rig {
            batch = StreamBatchOptions(enabled = true, maxItems = 3, intervalMs = 100)
            onChunkBatch = { batches.add("chunks:" + it.length) }
            onMessageBatch = { items -> batches.add("messages:" + items.joinToString("") { (it as StreamMessage).data }) }
            onComplete = { batches.add("complete") }
        }
        rig.script.open()
        rig.script.send("data: a\n\n")
        // Nothing is flushed before the 100 ms interval. At exactly 100 ms the chunk batch goes
        // out first, then the message batch.
        rig.platform.advance(99)
        assertEquals(listOf<String>(), batches)
        rig.platform.advance(1)
        // The flushes from here on are checked only by their order. Everything still pending is
        // flushed before onComplete runs at the end.
        rig.script.send("data: b\n\ndata: c\n\n")
        rig.script.send("data: d\n\n")
        rig.script.end()
        assertEquals(listOf("chunks:1", "messages:a", "chunks:1", "messages:bc", "chunks:1", "messages:d", "complete"), batches)
    }

    @Test
    fun invalidOptionsFailWithoutARequest() {
        // Each setup is invalid in its own way: an upper-case scheme, an unknown protocol, both
        // bodyText and jsonBody, 600 as a status code, a status code given as a string, and an
        // initial delay above the maximum delay. Each must fail with 9098001 and create no
        // transport.
        val invalid = listOf<ConnectStreamOptions.() -> Unit>(
            { url = "HTTP://host/" },
            { protocol = "xml" },
            { bodyText = "a"; jsonBody = UTSJSONObject() },
            { reconnect = StreamReconnectOptions(policy = StreamRetryPolicyOptions(retryableStatusCodes = _uA(600))) },
            { reconnect = StreamReconnectOptions(policy = StreamRetryPolicyOptions(nonRetryableStatusCodes = _uA("503"))) },
            { reconnect = StreamReconnectOptions(initialDelayMs = 2000, maxDelayMs = 1000) }
        )
        for (setup in invalid) {
            val rig = Rig(setup)
            assertEquals(listOf("error:9098001", "complete:error"), rig.lines)
            assertEquals(0, rig.script.specs.size)
        }
    }

    @Test
    fun diagnosticsHideQueryHashAndHeaderValuesAndKeepThirtyEvents() {
        val rig = Rig()
        rig.script.open(200, _uA(StreamHeader("X-Token", "secret-value")))
        // 40 network events go into a log that keeps 30. The oldest entries drop out, and the
        // earlier open entry goes with them.
        repeat(40) { rig.engine.onNetworkChange(true, "wifi") }
        val diagnostics = rig.engine.exportDiagnostics()
        assertTrue(diagnostics, diagnostics.contains("\"url\":\"http://host/s\"") && diagnostics.contains("\"headerNames\":[\"X-Token\"]"))
        assertTrue(diagnostics, !diagnostics.contains("secret") && !diagnostics.contains("\"open@"))
        // Header values never reach diagnostics, only their names, and the URL loses its query and
        // fragment.
        assertEquals(30, Regex("network:up@").findAll(diagnostics).count())
    }

    @Test
    fun retriesWaitWhileOfflineOrInBackground() {
        // While offline, a failure makes no new request even after 5000 ms.
        val offline = Rig { reconnect = retrying() }
        offline.engine.onNetworkChange(false, "none")
        offline.script.events.last().onError(9098003, "offline")
        offline.platform.advance(5000)
        assertEquals(1, offline.script.specs.size)
        // Coming back online lets the pending retry run on the next timer turn, which is why
        // advance(0) is enough. Returning to the foreground works the same way.
        offline.engine.onNetworkChange(true, "wifi")
        offline.platform.advance(0)
        assertEquals(2, offline.script.specs.size)
        val background = Rig { reconnect = retrying() }
        background.engine.onAppState("background")
        background.script.events.last().onError(9098003, "asleep")
        background.platform.advance(5000)
        assertEquals(1, background.script.specs.size)
        background.engine.onAppState("foreground")
        background.platform.advance(0)
        assertEquals(2, background.script.specs.size)
    }
}
