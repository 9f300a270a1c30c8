/*
 * Holds swappable platform hooks for time, scheduling, cancellation, dispatch, HTTP date parsing
 * and close notification, each starting as a placeholder.
 */
package uts.sdk.modules.lucisSse

open class StreamPlatformServices {
    open lateinit var platformName: String
    open lateinit var now: () -> Number
    open lateinit var schedule: (delayMs: Number, task: () -> Unit) -> Number
    open lateinit var cancel: (token: Number) -> Unit
    open lateinit var dispatch: (task: () -> Unit) -> Unit
    open lateinit var parseHttpDateMs: (value: String) -> Number
    open lateinit var onClosed: (connectionId: String) -> Unit

    // No-op defaults until a platform supplies its own services.
    init {
        platformName = ""
        now = { 0 }
        // The placeholder schedule and dispatch never run their task, and schedule always returns
        // token 0.
        schedule = { delayMs, task -> 0 }
        cancel = { token -> }
        dispatch = { task -> }
        parseHttpDateMs = { value -> -1 }
        onClosed = { connectionId -> }
    }
}
