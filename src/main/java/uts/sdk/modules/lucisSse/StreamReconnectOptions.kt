/*
 * Optional reconnect settings as a UTS object; every field defaults to null, so any fallback value
 * is left to the code that reads them.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.UTSObject

open class StreamReconnectOptions (
    open var enabled: Boolean? = null,
    open var maxAttempts: Number? = null,
    open var initialDelayMs: Number? = null,
    open var maxDelayMs: Number? = null,
    open var multiplier: Number? = null,
    open var jitterRatio: Number? = null,
    open var useServerRetry: Boolean? = null,
    open var policy: StreamRetryPolicyOptions? = null,
) : UTSObject()
