/*
 * Connects the shared StreamEngine to Android. Each connectStream call builds an engine with a
 * fresh id, a set of platform services and a transport factory, starts it, and then records it in
 * the module-wide active map. The transport runs each request on its own worker thread with
 * HttpURLConnection. It posts open, byte, end and error events to the main looper, where the
 * shared cancelled flag is checked again before delivery. The broadcast functions pass app-state
 * and network changes to every engine in active, and the services' onClosed hook removes an engine
 * from the map. The ByJs functions adapt JSON option objects and callbacks for the JavaScript
 * side.
 */
package uts.sdk.modules.lucisSse

import android.os.Handler
import android.os.Looper

import io.dcloud.uniapp.extapi.onNetworkStatusChange
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.Uint8Array
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.text.Charsets

import uts.sdk.modules.DCloudUniGetNetworkType.OnNetworkStatusChangeCallbackResult

/**
 * Engines keyed by connection id. connectStream adds an entry after starting the engine,
 * services.onClosed deletes it, and closeAllStreams empties the map.
 */
val active: Map<String, StreamEngine> = Map<String, StreamEngine>();

/**
 * Counter behind connection ids. It is read before it is incremented, so successive calls yield
 * "lucis-sse-0", "lucis-sse-1", and so on.
 */
var nextId: Number = 0;

fun createStreamFail(code: Number, message: String, connectionId: String, details: UTSJSONObject? = null): StreamFail {
    return StreamFail(code, message, connectionId, details)
}

val STATE_IDLE = "idle"

val STATE_CONNECTING = "connecting"

val STATE_OPEN = "open"

val STATE_RECONNECT_WAIT = "reconnect-wait"

val STATE_CLOSED = "closed"

/**
 * Copies the first length bytes into a Uint8Array. Each signed byte is masked with 255, so -1
 * becomes 255 and values stay in 0..255. length must not exceed data.size.
 */
fun toUint8Array(data: ByteArray, length: Int): Uint8Array {
    val values: UTSArray<Number> = UTSArray<Number>();
    var index = 0;
    while(index < length){
        values.push(data[index].toInt() and 255);
        index++;
    }
    return Uint8Array(values);
}

/**
 * Each call creates its own main-looper Handler and service set. schedule and cancel map onto
 * setTimeout and clearTimeout, and dispatch runs a callback later on the main thread.
 */
fun buildServices(): StreamPlatformServices {
    val handler = Handler(Looper.getMainLooper());
    val services = StreamPlatformServices();
    services.platformName = "app-android";
    services.now = fun (): Number {
        return Date.now()
    };
    services.schedule = fun (ms: Number, callback: () -> Unit): Number {
        return setTimeout(callback, ms) as Number
    };
    services.cancel = fun (timer: Number) {
        clearTimeout(timer)
    };
    services.dispatch = fun (callback: () -> Unit) {
        handler.post(Runnable { callback() })
    };
    // Locale.US lets English day and month names parse whatever the device locale is. The result
    // is epoch milliseconds, or -1 when parsing throws or returns null.
    services.parseHttpDateMs = fun (value: String): Number {
        try {
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            val date = formatter.parse(value);
            if (date != null) {
                return date.time;
            }
        }
        catch (_ignore: Throwable) {
        }
        return -1;
    };
    // Dropping the engine here stops the broadcast functions from reaching a connection that has
    // already closed.
    services.onClosed = fun (id: String) {
        active.delete(id)
    };
    return services;
}

/**
 * Each call of the returned function starts one worker thread for one request. It returns a
 * transport whose abortFn sets cancelled and disconnects. If abort runs before the worker assigns
 * connection, only the flag stops the work: the read loop and every posted event check it.
 */
fun buildTransportFactory(): (spec: StreamTransportSpec, events: StreamTransportEvents) -> StreamTransport {
    val handler = Handler(Looper.getMainLooper());
    return fun (spec: StreamTransportSpec, events: StreamTransportEvents): StreamTransport {
        // cancelled and connection are shared between the worker thread and cancel. Each posted
        // event checks the flag again on the main thread, where cancel sets it.
        var cancelled = false;
        var connection: HttpURLConnection? = null;
        val thread = Thread(Runnable {
            try {
                val target = URL(spec.url);
                connection = target.openConnection() as HttpURLConnection;
                // toInt truncates any fractional part of the timeout.
                connection!!.setConnectTimeout(spec.connectTimeoutMs.toInt());
                // 长连接：禁用读超时，空闲超时交由 StreamEngine 处理
                connection!!.setReadTimeout(0);
                connection!!.setRequestMethod(spec.method);
                var headerIndex: Number = 0;
                while(headerIndex < spec.headers.length){
                    connection!!.setRequestProperty(spec.headers[headerIndex].name, spec.headers[headerIndex].value);
                    headerIndex++;
                }
                // A body is sent only when bodyText is non-empty, encoded as UTF-8. setDoOutput
                // must come before getOutputStream.
                if (spec.bodyText.length > 0) {
                    connection!!.setDoOutput(true);
                    val output: OutputStream = connection!!.getOutputStream();
                    val bytes: ByteArray = spec.bodyText.toByteArray(Charsets.UTF_8);
                    output.write(bytes);
                    output.flush();
                    output.close();
                }
                // Blocks until the response status is available. Connect failures surface here as
                // exceptions and reach the catch below.
                val status = connection!!.getResponseCode();
                val headers: UTSArray<StreamHeader> = UTSArray<StreamHeader>();
                var i = 0;
                // Collects headers up to the first null key, after a keyless field 0 that holds the
                // status line where the connection gives one.
                // getHeaderField(key) returns only the last value of a repeated header.
                while(true){
                    val key = connection!!.getHeaderFieldKey(i);
                    if (key == null && i == 0 && connection!!.getHeaderField(0) != null) {
                        i++;
                        continue;
                    }
                    if (key == null) {
                        break;
                    }
                    val value = connection!!.getHeaderField(key);
                    if (value != null) {
                        headers.push(StreamHeader(key, value));
                    }
                    i++;
                }
                // onOpen is posted for every status, including non-2xx, and it is posted before
                // any body bytes. Because main-looper posts run in order, listeners always see the
                // status first.
                handler.post(Runnable {
                    if (!cancelled) events.onOpen(status, headers)
                });
                // Only 2xx responses are streamed. For other statuses the worker disconnects and
                // posts no further event after onOpen.
                if (status >= 200 && status < 300) {
                    val input: InputStream = connection!!.getInputStream();
                    val buffer: ByteArray = ByteArray(8192);
                    // Reads up to 8192 bytes at a time. A result of 0 or -1 (end of stream) ends
                    // the loop, and so does a cancel between reads.
                    while(!cancelled){
                        val read = input.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        // The chunk is copied before posting because the next read overwrites
                        // buffer while the posted event may still be waiting.
                        val chunk = toUint8Array(buffer, read);
                        handler.post(Runnable {
                            if (!cancelled) events.onBytes(chunk)
                        });
                    }
                    // onEnded is posted only when the stream ends on its own. After an abort it is
                    // suppressed both here and again on the main thread.
                    if (!cancelled) {
                        handler.post(Runnable {
                            if (!cancelled) events.onEnded()
                        });
                    }
                } else {
                    connection!!.disconnect();
                }
            }
            catch (error: Throwable) {
                // Exceptions thrown after an abort, such as a read interrupted by disconnect, are
                // dropped by this check. Any other exception is reported with code 9098003 and its
                // text.
                if (!cancelled) {
                    handler.post(Runnable {
                        if (!cancelled) events.onError(9098003, error.toString())
                    });
                }
            } finally {
                // Runs on every exit path of the worker, so the connection is released even after
                // an error.
                try {
                    connection?.disconnect();
                } catch (_ignore: Throwable) {
                }
            }
        });
        thread.start();
        return StreamTransport(abortFn = {
            cancelled = true;
            try {
                connection?.disconnect();
            } catch (_ignore: Throwable) {
            }
        });
    };
}

fun connectStream(options: ConnectStreamOptions): StreamConnection {
    // The id is formed from the counter's current value before the increment.
    val id = "lucis-sse-" + nextId.toString(10);
    nextId++;
    val engine = StreamEngine(id, options, buildServices(), buildTransportFactory());
    engine.start();
    active.set(id, engine);
    // Registers the process-wide network listener on the first connection only.
    ensureNetworkListener();
    return engine
}

/**
 * Invokes the callback three times synchronously with fixed strings, then returns.
 */
fun onStreamKeepAliveTest(callback: (msg: String) -> Unit) {
    callback("msg-1");
    callback("msg-2");
    callback("msg-3");
}

/**
 * Aborts each engine with an empty reason. The map is then cleared outright, whatever onClosed did
 * during the aborts.
 */
fun closeAllStreams() {
    active.forEach(fun (engine: StreamEngine): Unit {
        engine.abort("");
    }
    );
    active.clear();
}

/**
 * Fixed values describing this Android implementation. Nothing here is probed at runtime.
 */
fun getStreamCapabilities(): StreamCapabilities {
    return StreamCapabilities(
        supported = true,
        platform = "app-android",
        protocols = _uA("sse", "line", "jsonl", "raw"),
        methods = _uA("GET", "POST", "PUT", "PATCH", "DELETE"),
        customHeaders = true,
        requestBody = true,
        reconnect = true,
        responseStatus = true,
        requiresCustomBase = true,
        notes = "Android 使用 HttpURLConnection；首次接入需制作自定义基座"
    )
}

/**
 * The state string is passed unchanged to every engine in active.
 */
fun notifyStreamAppState(state: String) {
    active.forEach(fun (engine: StreamEngine): Unit {
        engine.onAppState(state);
    }
    );
}

fun notifyStreamNetworkChange(isConnected: Boolean, networkType: String?) {
    active.forEach(fun (engine: StreamEngine): Unit {
        // A null network type reaches the engines as "unknown".
        engine.onNetworkChange(isConnected, networkType ?: "unknown");
    }
    );
}

/**
 * Set before registration is attempted, so a failed registration is never retried.
 */
var networkListenerRegistered = false;

fun ensureNetworkListener() {
    if (networkListenerRegistered) {
        return;
    }
    networkListenerRegistered = true;
    try {
        onNetworkStatusChange(fun (event: OnNetworkStatusChangeCallbackResult) {
            notifyStreamNetworkChange(event.isConnected, event.networkType);
        });
    }
    catch (_ignore: Throwable) {
    }
}

/**
 * Copies every option field into ConnectStreamOptions. Each wrapper callback reads its options
 * field when it fires and does nothing if that field is null, so the JavaScript side may leave any
 * handler unset. The function returns the bridge handle registered for the proxy wrapping the
 * connection.
 */
fun connectStreamByJs(options: ConnectStreamOptionsJSONObject): Int {
    val instance = connectStream(ConnectStreamOptions(url = options.url, method = options.method, protocol = options.protocol, headers = options.headers, headerList = options.headerList, bodyText = options.bodyText, jsonBody = options.jsonBody, connectTimeoutMs = options.connectTimeoutMs, idleTimeoutMs = options.idleTimeoutMs, totalTimeoutMs = options.totalTimeoutMs, reconnect = options.reconnect, recovery = options.recovery, batch = options.batch, terminal = options.terminal, lastEventId = options.lastEventId, maxBufferBytes = options.maxBufferBytes, maxMessageBytes = options.maxMessageBytes, debug = options.debug, logPayload = options.logPayload, onOpen = fun (event: StreamOpenEvent){
        val fn = options.onOpen;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onChunk = fun (event: StreamChunkEvent){
        val fn = options.onChunk;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onChunkBatch = fun (events: UTSArray<Any>){
        val fn = options.onChunkBatch;
        if (fn != null) {
            fn!!.invoke(events);
        }
    }, onMessage = fun (event: StreamMessage){
        val fn = options.onMessage;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onMessageBatch = fun (events: UTSArray<Any>){
        val fn = options.onMessageBatch;
        if (fn != null) {
            fn!!.invoke(events);
        }
    }, onTerminal = fun (event: StreamTerminalEvent){
        val fn = options.onTerminal;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onRetry = fun (event: StreamRetryEvent){
        val fn = options.onRetry;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onStateChange = fun (event: StreamStateEvent){
        val fn = options.onStateChange;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onEnvironmentChange = fun (event: StreamEnvironmentEvent){
        val fn = options.onEnvironmentChange;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, onError = fun (fail: StreamFail){
        val fn = options.onError;
        if (fn != null) {
            fn!!.invoke(fail);
        }
    }, onComplete = fun (event: StreamCompleteEvent){
        val fn = options.onComplete;
        if (fn != null) {
            fn!!.invoke(event);
        }
    }, success = fun (result: StreamOpenEvent){
        val fn = options.success;
        if (fn != null) {
            fn!!.invoke(result);
        }
    }, fail = fun (fail: StreamFail){
        val fn = options.fail;
        if (fn != null) {
            fn!!.invoke(fail);
        }
    }, complete = fun (result: StreamCompleteEvent){
        val fn = options.complete;
        if (fn != null) {
            fn!!.invoke(result);
        }
    }))
    return UTSBridge.registerJavaScriptClassInstance(StreamConnectionByJsProxy(instance))
}

fun onStreamKeepAliveTestByJs(callback: UTSCallback) {
    // Reuse the wrapper cached on the callback, creating it on first use
    onStreamKeepAliveTest(if (callback.fnJS != null) {
        callback.fnJS
    } else {
        callback.fnJS = fun (msg: String){
            callback.invoke(msg);
        };
        callback.fnJS
    } as (msg: String) -> Unit);
}

/**
 * Like the ByJs functions below, this forwards unchanged to its counterpart above.
 */
fun closeAllStreamsByJs() {
    closeAllStreams()
}

fun getStreamCapabilitiesByJs(): StreamCapabilities {
    return getStreamCapabilities()
}

fun notifyStreamAppStateByJs(state: String) {
    notifyStreamAppState(state)
}

fun notifyStreamNetworkChangeByJs(isConnected: Boolean, networkType: String?) {
    notifyStreamNetworkChange(isConnected, networkType)
}
