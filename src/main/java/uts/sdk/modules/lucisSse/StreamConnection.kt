/*
 * Contract for a live connection: read-only id, state, metrics, plus control calls.
 */
package uts.sdk.modules.lucisSse

interface StreamConnection {
    val id: String
    val state: String
    val metrics: StreamMetrics
    fun exportDiagnostics(): String
    fun reconnect(reason: String?): Boolean
    fun abort(reason: String?)
}
