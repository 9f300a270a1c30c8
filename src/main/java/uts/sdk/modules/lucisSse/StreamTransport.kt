/*
 * Wraps a cancel callback, so abort() runs whatever function the constructor received.
 */
package uts.sdk.modules.lucisSse

open class StreamTransport(private var abortFn: () -> Unit) {
    open fun abort() {
        abortFn()
    }
}
