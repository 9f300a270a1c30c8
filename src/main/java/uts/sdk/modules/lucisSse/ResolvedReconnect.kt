/*
 * Resolved reconnect settings: an enabled flag, an attempt limit, initial and maximum delays in
 * milliseconds, a multiplier, a jitter ratio, a useServerRetry flag and an optional policy.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResolvedReconnect (
    @JsonNotNull
    open var enabled: Boolean = false,
    @JsonNotNull
    open var maxAttempts: Number,
    @JsonNotNull
    open var initialDelayMs: Number,
    @JsonNotNull
    open var maxDelayMs: Number,
    @JsonNotNull
    open var multiplier: Number,
    @JsonNotNull
    open var jitterRatio: Number,
    @JsonNotNull
    open var useServerRetry: Boolean = false,
    open var policy: StreamRetryPolicyOptions? = null
): UTSObject()
