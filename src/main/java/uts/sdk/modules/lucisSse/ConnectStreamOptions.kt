/*
 * Holds the settings for opening one stream connection as a single UTSObject. These cover the
 * request (url, method, protocol, headers and body), the millisecond timeouts, and nested option
 * objects for reconnect, recovery, batch and terminal. They also cover byte limits, logging
 * switches and the event callbacks. Only url must be given; every other parameter defaults to
 * null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * Headers can be given as a UTSJSONObject map or as a list of StreamHeader entries, and the body
 * as raw bodyText or as a jsonBody of any type; the class stores both forms without choosing
 * between them. The two batch callbacks get untyped UTSArray<Any> lists, while success, fail and
 * complete take the same event types as onOpen, onError and onComplete.
 */
open class ConnectStreamOptions (
    @JsonNotNull
    open var url: String,
    open var method: String? = null,
    open var protocol: String? = null,
    open var headers: UTSJSONObject? = null,
    open var headerList: UTSArray<StreamHeader>? = null,
    open var bodyText: String? = null,
    open var jsonBody: Any? = null,
    open var connectTimeoutMs: Number? = null,
    open var idleTimeoutMs: Number? = null,
    open var totalTimeoutMs: Number? = null,
    open var reconnect: StreamReconnectOptions? = null,
    open var recovery: StreamRecoveryOptions? = null,
    open var batch: StreamBatchOptions? = null,
    open var terminal: StreamTerminalOptions? = null,
    open var lastEventId: String? = null,
    open var maxBufferBytes: Number? = null,
    open var maxMessageBytes: Number? = null,
    open var debug: Boolean? = null,
    open var logPayload: Boolean? = null,
    open var onOpen: ((event: StreamOpenEvent) -> Unit)? = null,
    open var onChunk: ((event: StreamChunkEvent) -> Unit)? = null,
    open var onChunkBatch: ((events: UTSArray<Any>) -> Unit)? = null,
    open var onMessage: ((event: StreamMessage) -> Unit)? = null,
    open var onMessageBatch: ((events: UTSArray<Any>) -> Unit)? = null,
    open var onTerminal: ((event: StreamTerminalEvent) -> Unit)? = null,
    open var onRetry: ((event: StreamRetryEvent) -> Unit)? = null,
    open var onStateChange: ((event: StreamStateEvent) -> Unit)? = null,
    open var onEnvironmentChange: ((event: StreamEnvironmentEvent) -> Unit)? = null,
    open var onError: ((error: StreamFail) -> Unit)? = null,
    open var onComplete: ((result: StreamCompleteEvent) -> Unit)? = null,
    open var success: ((result: StreamOpenEvent) -> Unit)? = null,
    open var fail: ((error: StreamFail) -> Unit)? = null,
    open var complete: ((result: StreamCompleteEvent) -> Unit)? = null
) : UTSObject()
