/*
 * Drives connectStream end to end against LocalServer, a real HTTP server on loopback, while
 * idleUntil runs the main looper so callbacks can land. Each test records events through a
 * Recorder, whose lines squeeze every callback into strings such as "open:200" or
 * "complete:remote-end", and compares the whole sequence. server.requests shows what was actually
 * sent. closeAllStreams runs after every test, so a held stream from one test cannot deliver
 * callbacks into the next.
 */
package uts.sdk.modules.lucisSse

import android.net.ConnectivityManager
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectStreamTest {
    private val recorder = Recorder()

    @After
    fun closeAll() = closeAllStreams()

    /**
     * One reconnect attempt after a fixed 10 ms with no jitter. Retry lines then read exactly
     * "retry:client:10", and the second request follows quickly.
     */
    private fun noRetryJitter() = StreamReconnectOptions(enabled = true, maxAttempts = 1, initialDelayMs = 10, jitterRatio = 0)

    @Test
    fun streamsSseMessagesToRemoteEnd() {
        // pauseMs = 20 puts the two events in separate writes, so the parser must carry its state
        // across chunks. Each message's sequence number counts from 1 in arrival order.
        LocalServer(sse("event: greet\nid: 1\ndata: hello\n\n", "event: greet\nid: 2\ndata: world\n\n", pauseMs = 20)).use { server ->
            connectStream(recorder.options(server.url))
            idleUntil { recorder.complete != null }
            assertEquals(listOf("open:200", "message:hello", "message:world", "complete:remote-end"), recorder.lines)
            assertEquals(listOf("greet:1:1", "greet:2:2"), recorder.messages.map { it.event + ":" + it.id + ":" + it.sequence })
        }
    }

    @Test
    fun framesLinesJsonLinesAndRawText() {
        // The server answers requests in order, so the line, jsonl and raw connections below must
        // run one after another, in this order, to receive the first, second and third reply.
        LocalServer(sse("one\r\ntwo\n\n"), sse("{\"n\":1}\n[2]\nnot json\n"), sse("raw ", "text", pauseMs = 20)).use { server ->
            val line = Recorder()
            connectStream(line.options(server.url) { protocol = "line" })
            idleUntil { line.complete != null }
            // Both CRLF and LF end a line, and the blank line that follows produces no message.
            assertEquals(listOf("one", "two"), line.messages.map { it.data })
            val jsonl = Recorder()
            connectStream(jsonl.options(server.url) { protocol = "jsonl" })
            idleUntil { jsonl.complete != null }
            // A JSON object line is parsed into json, and "[2]" arrives with its text in data.
            // "not json" fails with 9098011 and ends the connection with reason "error".
            assertEquals(1, (jsonl.messages[0].json as UTSJSONObject)["n"])
            assertEquals("[2]", jsonl.messages[1].data)
            assertEquals(listOf(9098011), jsonl.fails.map { it.errCode })
            assertEquals("error", jsonl.complete!!.reason)
            val raw = Recorder()
            connectStream(raw.options(server.url) { protocol = "raw" })
            idleUntil { raw.complete != null }
            // Raw mode hands over chunks as they come, so only the joined text is compared.
            assertEquals("raw text", raw.messages.joinToString("") { it.data })
        }
    }

    @Test
    fun sendsMethodMergedHeadersJsonBodyAndLastEventId() {
        LocalServer(sse("data: ok\n\n")).use { server ->
            val headers = UTSJSONObject()
            // A number header value is sent as its string form, "1".
            headers["X-One"] = 1
            headers["X-Case"] = "object"
            val body = UTSJSONObject()
            body["q"] = "hi"
            connectStream(recorder.options(server.url) {
                method = "POST"
                this.headers = headers
                // For a name that differs only in case, headerList replaces the headers object
                // entry: the server sees a single X-Case value, "list".
                headerList = _uA(StreamHeader("x-case", "list"))
                // jsonBody is sent as compact JSON; the check on request.body expects exactly
                // {"q":"hi"}.
                jsonBody = body
                // lastEventId goes out as the Last-Event-ID request header.
                lastEventId = "41"
            })
            idleUntil { recorder.complete != null }
            val request = server.requests[0]
            assertEquals("POST", request.method)
            assertEquals("1", request.headers.getFirst("X-One"))
            assertEquals(listOf("list"), request.headers["X-Case"])
            assertEquals("41", request.headers.getFirst("Last-Event-ID"))
            assertEquals("{\"q\":\"hi\"}", request.body)
        }
    }

    @Test
    fun badOptionsFailBeforeAnyRequest() {
        LocalServer(sse("data: ok\n\n")).use { server ->
            connectStream(recorder.options(server.url.replace("http", "ftp")))
            idleUntil { recorder.complete != null }
            assertEquals(listOf("error:9098001", "complete:error"), recorder.lines)
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun reconnectsAfterRemoteEndWithLastEventId() {
        LocalServer(sse("id: 7\ndata: a\n\n"), sse("data: b\n\n")).use { server ->
            connectStream(recorder.options(server.url) { reconnect = noRetryJitter() })
            idleUntil { recorder.complete != null }
            assertEquals(listOf("open:200", "message:a", "retry:client:10", "open:200:reconnected", "message:b", "complete:remote-end"), recorder.lines)
            assertEquals("7", server.requests[1].headers.getFirst("Last-Event-ID"))
        }
    }

    @Test
    fun retriesAfterServersRetryAfterAndReadsResponseHeaders() {
        // The first reply is a 503 with Retry-After 1, which is in seconds. With respectRetryAfter
        // this becomes a 1000 ms wait instead of the 10 ms client delay. The second reply adds
        // X-Served, which must appear among the open event's headers, with the name matched
        // ignoring case.
        LocalServer(Reply(503, headers = mapOf("Retry-After" to "1")), Reply(200, listOf("data: ok\n\n".toByteArray()), mapOf("X-Served" to "yes"))).use { server ->
            connectStream(recorder.options(server.url) {
                reconnect = noRetryJitter()
                reconnect!!.policy = StreamRetryPolicyOptions(respectRetryAfter = true)
            })
            idleUntil { recorder.complete != null }
            assertEquals("retry-after:1000", recorder.retries.map { it.source.toString() + ":" + it.delayMs }.single())
            assertTrue(recorder.opens.single().headers.any { it.name.equals("X-Served", true) && it.value == "yes" })
        }
    }

    @Test
    fun decodesCharacterSplitAcrossReads() {
        val bytes = "data: é\n\n".toByteArray()
        // "data: " takes bytes 0 to 5 and é takes bytes 6 and 7. Cutting at 7 splits the character
        // across two writes 50 ms apart, so the decoder must hold byte 6 until byte 7 arrives.
        LocalServer(Reply(parts = listOf(bytes.copyOfRange(0, 7), bytes.copyOfRange(7, bytes.size)), pauseMs = 50)).use { server ->
            connectStream(recorder.options(server.url))
            idleUntil { recorder.complete != null }
            assertEquals("é", recorder.messages.single().data)
        }
    }

    @Test
    fun endsOnTerminalMessage() {
        // Once "[DONE]" matches dataEquals, that message does not reach onMessage and the later
        // "late" message is never delivered. The terminal event reports that the match came from
        // the data field.
        LocalServer(sse("data: a\n\ndata: [DONE]\n\ndata: late\n\n")).use { server ->
            var terminal: StreamTerminalEvent? = null
            connectStream(recorder.options(server.url) {
                this.terminal = StreamTerminalOptions(enabled = true, dataEquals = _uA("[DONE]"))
                onTerminal = { terminal = it }
            })
            idleUntil { recorder.complete != null }
            assertEquals(listOf("open:200", "message:a", "complete:terminal-message"), recorder.lines)
            assertEquals("data", terminal!!.source)
        }
    }

    @Test
    fun batchesMessagesAndFlushesBeforeComplete() {
        LocalServer(sse("data: a\n\ndata: b\n\ndata: c\n\n")).use { server ->
            val batches = mutableListOf<String>()
            connectStream(recorder.options(server.url) {
                // maxItems 2 with a one-minute interval means only the count triggers a flush. a
                // and b go out together, and the leftover c is flushed at completion, before
                // onComplete runs.
                batch = StreamBatchOptions(enabled = true, maxItems = 2, intervalMs = 60000)
                onMessageBatch = { items -> batches.add(items.joinToString(",") { (it as StreamMessage).data }) }
                // This replaces the Recorder's onComplete, so it sets recorder.complete itself to
                // keep the idleUntil checks working.
                onComplete = { recorder.complete = it; batches.add("complete") }
            })
            idleUntil { recorder.complete != null }
            assertEquals(listOf("a,b", "c", "complete"), batches)
        }
    }

    @Test
    fun handleReportsMetricsDiagnosticsReconnectsAndAborts() {
        // held keeps the stream open, so the connection is still open when it is reconnected and
        // aborted by hand.
        LocalServer(held("data: a\n\n")).use { server ->
            val connection = connectStream(recorder.options(server.url) { reconnect = noRetryJitter() })
            idleUntil { recorder.messages.size == 1 }
            assertEquals("open", connection.state)
            // On an open connection reconnect returns true, and the new request gets the same held
            // reply, so "a" arrives a second time.
            assertTrue(connection.reconnect("x"))
            idleUntil { recorder.messages.size == 2 }
            connection.abort("done")
            idleUntil { recorder.complete != null }
            assertEquals(listOf("open:200", "message:a", "open:200:reconnected", "message:a", "complete:abort"), recorder.lines)
            assertTrue(recorder.complete!!.manuallyAborted)
            val metrics = connection.metrics
            // Two messages, one reconnect (the manual one) and no errors.
            assertEquals(listOf<Number>(2, 1, 0), listOf(metrics.messageCount, metrics.reconnectCount, metrics.errorCount))
            val diagnostics = connection.exportDiagnostics()
            // Diagnostics keep the URL without its query and fragment.
            assertTrue(diagnostics, diagnostics.contains("\"url\":\"" + server.url.substringBefore("?") + "\""))
            // Only response header names are listed, here the two the loopback server adds by
            // itself. The manual reconnect is logged with a timestamp suffix after "@".
            assertTrue(diagnostics, diagnostics.contains("\"headerNames\":[\"Date\",\"Transfer-encoding\"]") && diagnostics.contains("reconnect:manual@"))
            // Once aborted, the connection refuses reconnect and returns false.
            assertFalse(connection.reconnect("again"))
        }
    }

    @Test
    fun closeAllStreamsAbortsEveryConnection() {
        LocalServer(held("data: a\n\n")).use { server ->
            val other = Recorder()
            connectStream(recorder.options(server.url))
            connectStream(other.options(server.url))
            idleUntil { recorder.messages.size == 1 && other.messages.size == 1 }
            // Aborts both open connections at once; each one completes with reason "abort".
            closeAllStreams()
            idleUntil { recorder.complete != null && other.complete != null }
            assertEquals(listOf("abort", "abort"), listOf(recorder.complete!!.reason, other.complete!!.reason))
        }
    }

    @Test
    fun reportsCapabilities() {
        val capabilities = getStreamCapabilitiesByJs()
        // The protocol list is compared in this exact order.
        assertEquals(listOf("sse", "line", "jsonl", "raw"), capabilities.protocols)
        assertTrue(capabilities.customHeaders && capabilities.reconnect && capabilities.responseStatus && capabilities.requiresCustomBase)
    }

    @Test
    fun reconnectsOnForegroundAfterMinimumBackgroundTime() {
        LocalServer(held("data: a\n\n")).use { server ->
            val environment = mutableListOf<String>()
            connectStream(recorder.options(server.url) {
                // foregroundMinBackgroundMs is 20, and the test spends a real 30 ms in the
                // background below. The return to foreground therefore counts as long enough to
                // reconnect.
                recovery = StreamRecoveryOptions(reconnectOnForeground = true, foregroundMinBackgroundMs = 20)
                onEnvironmentChange = { environment.add(it.kind + ":" + it.appState) }
            })
            idleUntil { recorder.messages.size == 1 }
            notifyStreamAppStateByJs("background")
            // Real time, not looper time, is slept here, to get past the 20 ms minimum.
            Thread.sleep(30)
            notifyStreamAppStateByJs("foreground")
            idleUntil { recorder.opens.size == 2 }
            assertTrue(recorder.opens[1].reconnected)
            assertEquals(listOf("app-state:background", "app-state:foreground"), environment)
        }
    }

    @Test
    fun reconnectsWhenTheRegisteredNetworkListenerSeesTheNetworkReturn() {
        LocalServer(held("data: a\n\n")).use { server ->
            val environment = mutableListOf<String>()
            // Resetting this shared flag makes connectStream register a network listener again, so
            // the shadow ConnectivityManager holds a callback even if an earlier test already
            // registered one.
            networkListenerRegistered = false
            connectStream(recorder.options(server.url) {
                recovery = StreamRecoveryOptions(reconnectOnNetworkRestored = true)
                onEnvironmentChange = { environment.add(it.kind + ":" + it.isConnected + ":" + it.networkType) }
            })
            idleUntil { recorder.messages.size == 1 }
            val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val network = manager.activeNetwork!!
            // Losing and then regaining the network must report "none" while offline and "unknown"
            // once the network is back. The return must trigger a reconnect.
            shadowOf(manager).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
            idleUntil { recorder.opens.size == 2 }
            assertTrue(recorder.opens[1].reconnected)
            assertEquals(listOf("network:false:none", "network:true:unknown"), environment)
        }
    }

    @Test
    fun keepAliveTestCallsBackThreeTimes() {
        val received = mutableListOf<Any?>()
        // The callback runs three times before this call returns, because the list is checked
        // right after it.
        onStreamKeepAliveTestByJs(UTSCallback { received.add(it[0]) })
        assertEquals(listOf("msg-1", "msg-2", "msg-3"), received)
    }

    @Test
    fun jsBridgeSkipsMissingCallbacksAndForwardsThroughTheProxy() {
        LocalServer(held("data: a\n\n")).use { server ->
            val received = mutableListOf<String>()
            // Only onMessage and onComplete are set, so the bridge has to skip the callbacks that
            // are missing.
            val options = ConnectStreamOptionsJSONObject()
            options.url = server.url
            options.onMessage = UTSCallback { received.add("message:" + (it[0] as StreamMessage).data) }
            options.onComplete = UTSCallback { received.add("complete:" + (it[0] as StreamCompleteEvent).reason) }
            // connectStreamByJs returns a bridge handle, and UTSBridge turns that handle back into
            // the proxy object.
            val proxy = UTSBridge.getJavaScriptClassInstance(connectStreamByJs(options)) as StreamConnectionByJsProxy
            idleUntil { received.size == 1 }
            assertEquals("open", proxy.getStateByJs())
            assertEquals(1, proxy.getMetricsByJs().messageCount)
            // The diagnostics contain the connection's id.
            assertTrue(proxy.exportDiagnosticsByJs().contains(proxy.getIdByJs()))
            proxy.abortByJs("stop")
            idleUntil { received.size == 2 }
            assertEquals(listOf("message:a", "complete:abort"), received)
        }
    }

    @Test
    fun logsLifecycleAndPayloadOnlyWithDebug() {
        LocalServer(sse("data: secret\n\n")).use { server ->
            val quiet = Recorder()
            connectStream(quiet.options(server.url))
            idleUntil { quiet.complete != null }
            // Without debug, nothing is written under the "console" log tag.
            assertTrue(ShadowLog.getLogsForTag("console").isEmpty())
            connectStream(recorder.options(server.url) { debug = true; logPayload = true })
            idleUntil { recorder.complete != null }
            val logs = ShadowLog.getLogsForTag("console").map { it.msg }
            // With debug and logPayload both on, log lines end with " open" and with " message "
            // followed by the payload.
            assertTrue(logs.toString(), logs.any { it.endsWith(" open") } && logs.any { it.endsWith(" message secret") })
        }
    }
}
