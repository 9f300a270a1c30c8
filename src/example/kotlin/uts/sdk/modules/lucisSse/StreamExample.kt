/*
 * Runs one stream connection by hand against a live server, the same way the JS bridge does. The
 * options are a ConnectStreamOptionsJSONObject with UTSCallback handlers, and each handler unwraps
 * its one argument from it[0] and prints it. connectStreamByJs returns a handle, and UTSBridge
 * maps that handle back to the StreamConnectionByJsProxy. Only onComplete sets the local flag that
 * ends the wait. After that, state, metrics and diagnostics are read from the proxy.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the app runtime's part, under Robolectric: fills the JS options from system properties
 * (sse.url, sse.protocol), calls connectStreamByJs, finds the proxy by its bridge handle and prints
 * what arrives. Not part of the test run: the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class StreamExample {
    @Test
    fun run() {
        val options = ConnectStreamOptionsJSONObject()
        options.url = System.getProperty("sse.url", "http://127.0.0.1:8080/stream")
        // With no sse.protocol property this is null, so the options' default protocol is used.
        options.protocol = System.getProperty("sse.protocol")
        var complete = false
        options.onOpen = UTSCallback { println("open: status " + (it[0] as StreamOpenEvent).statusCode) }
        options.onMessage = UTSCallback {
            val message = it[0] as StreamMessage
            println("message: event=" + message.event + " id=" + message.id + " data=" + message.data)
        }
        options.onRetry = UTSCallback {
            val retry = it[0] as StreamRetryEvent
            println("retry: attempt " + retry.attempt + " in " + retry.delayMs + " ms (" + retry.source + ")")
        }
        options.onStateChange = UTSCallback {
            val change = it[0] as StreamStateEvent
            println("state: " + change.previousState + " -> " + change.state)
        }
        options.onError = UTSCallback {
            val fail = it[0] as StreamFail
            println("error: " + fail.errCode + " " + fail.errMsg)
        }
        options.onComplete = UTSCallback {
            println("complete: reason " + (it[0] as StreamCompleteEvent).reason)
            complete = true
        }
        val proxy = UTSBridge.getJavaScriptClassInstance(connectStreamByJs(options)) as StreamConnectionByJsProxy
        // Only onComplete ends this wait. If no completion arrives within 60000 ms, idleUntil
        // throws "timed out" and nothing below is printed.
        idleUntil(60000) { complete }
        val metrics = proxy.getMetricsByJs()
        println("state: " + proxy.getStateByJs())
        println("metrics: messages " + metrics.messageCount + ", chunks " + metrics.chunkCount + ", bytes " + metrics.receivedBytes + ", reconnects " + metrics.reconnectCount)
        println("diagnostics: " + proxy.exportDiagnosticsByJs())
    }
}
