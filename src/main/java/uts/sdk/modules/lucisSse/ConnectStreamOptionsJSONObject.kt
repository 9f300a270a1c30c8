/*
 * Holds the stream connection options as a UTSJSONObject subclass with mutable properties rather
 * than constructor parameters. It has the same property names, but each callback is an untyped
 * UTSCallback rather than a function type with a specific event parameter.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ConnectStreamOptionsJSONObject : UTSJSONObject() {
    /**
     * Because url is lateinit, it has no default: reading it before it is assigned throws
     * UninitializedPropertyAccessException, while the nullable properties below start as null.
     */
    open lateinit var url: String
    open var method: String? = null
    open var protocol: String? = null
    open var headers: UTSJSONObject? = null
    open var headerList: UTSArray<StreamHeader>? = null
    open var bodyText: String? = null
    open var jsonBody: Any? = null
    open var connectTimeoutMs: Number? = null
    open var idleTimeoutMs: Number? = null
    open var totalTimeoutMs: Number? = null
    open var reconnect: StreamReconnectOptions? = null
    open var recovery: StreamRecoveryOptions? = null
    open var batch: StreamBatchOptions? = null
    open var terminal: StreamTerminalOptions? = null
    open var lastEventId: String? = null
    open var maxBufferBytes: Number? = null
    open var maxMessageBytes: Number? = null
    open var debug: Boolean? = null
    open var logPayload: Boolean? = null
    /**
     * From here on each callback is a UTSCallback, so the compiler does not check the event type
     * it receives.
     */
    open var onOpen: UTSCallback? = null
    open var onChunk: UTSCallback? = null
    open var onChunkBatch: UTSCallback? = null
    open var onMessage: UTSCallback? = null
    open var onMessageBatch: UTSCallback? = null
    open var onTerminal: UTSCallback? = null
    open var onRetry: UTSCallback? = null
    open var onStateChange: UTSCallback? = null
    open var onEnvironmentChange: UTSCallback? = null
    open var onError: UTSCallback? = null
    open var onComplete: UTSCallback? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
