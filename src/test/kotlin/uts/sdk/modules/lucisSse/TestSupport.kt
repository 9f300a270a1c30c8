/*
 * Test doubles for the stream code. LocalServer and the reply helpers stand in for a remote end
 * over real HTTP, and idleUntil pumps the Robolectric main looper for those tests. FakePlatform
 * and Script replace the clock, timers and transport, so the engine can be stepped by hand.
 * Recorder wires the main callbacks of a ConnectStreamOptions into lists and one-line summaries
 * that tests compare.
 */
package uts.sdk.modules.lucisSse

import android.os.Looper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.utsArrayOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

class Request(val method: String, val headers: Headers, val body: String)

class Reply(val status: Int = 200, val parts: List<ByteArray> = listOf(), val headers: Map<String, String> = mapOf(), val pauseMs: Long = 0)

/**
 * Each part becomes one write, with pauseMs between writes, so one string per part decides how the
 * stream is cut into chunks.
 */
fun sse(vararg parts: String, pauseMs: Long = 0) = Reply(parts = parts.map { it.toByteArray() }, pauseMs = pauseMs)

/** Sends first, then keeps the stream open with a comment every 25 ms for some seconds. */
fun held(first: String) = sse(first, *Array(300) { ": ping\n" }, pauseMs = 25)

/** A server on 127.0.0.1: the n-th request gets the n-th reply, and the last reply repeats. */
class LocalServer(vararg val replies: Reply) : AutoCloseable {
    // A copy-on-write list, because requests are added on server threads and read on the test
    // thread.
    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Carries a query and a fragment, which the diagnostics tests expect to be stripped.
    val url get() = "http://127.0.0.1:${server.address.port}/stream?token=secret#top"

    init {
        // Daemon threads from a cached pool serve a new request while earlier held streams are
        // still writing, and they do not block JVM exit.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            val reply = replies[minOf(requests.size, replies.size - 1)]
            requests.add(Request(exchange.requestMethod, exchange.requestHeaders, String(exchange.requestBody.readBytes())))
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // A length of -1 means no body; 0 means a chunked body of unknown length.
            exchange.sendResponseHeaders(reply.status, if (reply.parts.isEmpty()) -1 else 0)
            // A client that aborts mid-stream makes the write throw. That exception is ignored, so
            // the handler simply ends.
            try {
                exchange.responseBody.use { out ->
                    reply.parts.forEach { out.write(it); out.flush(); Thread.sleep(reply.pauseMs) }
                }
            } catch (_: Exception) {
            }
        }
        server.start()
    }

    // stop(0) closes the server at once, without waiting for exchanges still in progress.
    override fun close() = server.stop(0)
}

/** Runs the main looper, with its clock moving 10 ms a turn, until done() holds. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    // The deadline is in real time, so a stuck test fails with "timed out" instead of hanging.
    // Each turn moves the looper clock 10 ms, and the 2 ms sleep lets server and network threads
    // post their results.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

fun bytes(vararg values: Int): Uint8Array = Uint8Array(utsArrayOf<Number>(*values.toTypedArray()))

/**
 * Passes the UTF-8 bytes of text on as signed values through toInt().
 */
fun bytes(text: String): Uint8Array = bytes(*text.toByteArray().map { it.toInt() }.toIntArray())

/** The engine's platform in a test's hands: a clock that advance() moves and the timers it runs. */
class FakePlatform : StreamPlatformServices() {
    var clock = 1000L
    private var nextTimer = 0
    // Keyed by timer id in creation order; each entry holds a due time and a task.
    private val timers = sortedMapOf<Int, Pair<Long, () -> Unit>>()

    init {
        platformName = "test"
        now = { clock }
        // Returns the timer id that cancel later removes. Even a zero delay waits for the next
        // advance().
        schedule = { delayMs, task -> nextTimer += 1; timers[nextTimer] = Pair(clock + delayMs.toLong(), task); nextTimer }
        cancel = { timer -> timers.remove(timer.toInt()) }
        // dispatch runs nothing at once: the task becomes a zero-delay timer. Dispatched work
        // therefore only happens inside advance(), which is why tests call advance(0).
        dispatch = { task -> schedule(0, task) }
    }

    // Runs due timers in order of due time, setting the clock to each one's due time first. The
    // map is read again every turn, so timers scheduled by a running task also fire if they are
    // due by target. On a tie, the first entry in id order wins.
    fun advance(ms: Long = 0) {
        val target = clock + ms
        while (true) {
            val next = timers.entries.filter { it.value.first <= target }.minByOrNull { it.value.first } ?: break
            timers.remove(next.key)
            clock = next.value.first
            next.value.second()
        }
        clock = target
    }
}

/** A transport factory whose events the test fires by hand. */
class Script {
    val specs = mutableListOf<StreamTransportSpec>()
    val events = mutableListOf<StreamTransportEvents>()
    val aborted = mutableListOf<Int>()
    /**
     * Each request records its spec and event sink. The returned transport's abort adds that
     * request's index to aborted.
     */
    val factory = { spec: StreamTransportSpec, transportEvents: StreamTransportEvents ->
        specs.add(spec)
        events.add(transportEvents)
        val index = events.size - 1
        StreamTransport { aborted.add(index) }
    }

    /**
     * These helpers always act on the newest transport.
     */
    fun open(status: Number = 200, headers: UTSArray<StreamHeader> = utsArrayOf()) = events.last().onOpen(status, headers)

    fun send(text: String) = events.last().onBytes(bytes(text))

    fun end() = events.last().onEnded()
}

/** Collects each event a connection reports, as a short line. */
class Recorder {
    val lines = mutableListOf<String>()
    val opens = mutableListOf<StreamOpenEvent>()
    val messages = mutableListOf<StreamMessage>()
    val fails = mutableListOf<StreamFail>()
    val retries = mutableListOf<StreamRetryEvent>()
    var complete: StreamCompleteEvent? = null

    /**
     * setup runs after the Recorder's callbacks are set, so a test can replace one of them, as the
     * batching tests do with onComplete.
     */
    fun options(url: String, setup: ConnectStreamOptions.() -> Unit = {}): ConnectStreamOptions {
        val options = ConnectStreamOptions(url = url)
        options.onOpen = { opens.add(it); lines.add("open:" + it.statusCode + (if (it.reconnected) ":reconnected" else "")) }
        options.onMessage = { messages.add(it); lines.add("message:" + it.data) }
        options.onRetry = { retries.add(it); lines.add("retry:" + it.source + ":" + it.delayMs) }
        options.onError = { fails.add(it); lines.add("error:" + it.errCode) }
        options.onComplete = { complete = it; lines.add("complete:" + it.reason) }
        options.setup()
        return options
    }
}
