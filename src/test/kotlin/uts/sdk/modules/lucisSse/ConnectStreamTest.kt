package uts.sdk.modules.lucisSse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectStreamTest {
    private val recorder = Recorder()

    @After
    fun closeAll() = closeAllStreams()

    @Test
    fun streamsSseMessagesToRemoteEnd() {
        LocalServer(sse("event: greet\nid: 1\ndata: hello\n\n", "event: greet\nid: 2\ndata: world\n\n", pauseMs = 20)).use { server ->
            connectStream(recorder.options(server.url))
            idleUntil { recorder.complete != null }
            assertEquals(listOf("open:200", "message:hello", "message:world", "complete:remote-end"), recorder.lines)
            assertEquals(listOf("greet:1:1", "greet:2:2"), recorder.messages.map { it.event + ":" + it.id + ":" + it.sequence })
        }
    }
}
