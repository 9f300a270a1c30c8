/*
 * Wraps a StreamConnection and forwards each ByJs method one-to-one to the wrapped instance's
 * matching member, adding no logic of its own.
 */
package uts.sdk.modules.lucisSse

open class StreamConnectionByJsProxy {
    /**
     * Declared lateinit but set in the only constructor, so reads never find it uninitialized.
     */
    lateinit var __instance:StreamConnection
    constructor (ins: StreamConnection) {
        this.__instance = ins;
    }

    open fun getIdByJs(): String {
        return this.__instance.id
    }

    open fun getStateByJs(): String {
        return this.__instance.state
    }

    open fun getMetricsByJs(): StreamMetrics {
        return this.__instance.metrics
    }

    open fun exportDiagnosticsByJs(): String {
        return this.__instance.exportDiagnostics()
    }

    open fun reconnectByJs(reason: String?): Boolean {
        return this.__instance.reconnect(reason)
    }

    open fun abortByJs(reason: String?) {
        return this.__instance.abort(reason)
    }
}
