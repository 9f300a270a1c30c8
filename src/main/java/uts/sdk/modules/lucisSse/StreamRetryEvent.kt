/*
 * Carries the details of one retry attempt on a connection. The four @JsonNotNull fields must
 * always be supplied, while the status code, elapsed time and remaining attempts may stay null.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamRetryEvent (
    @JsonNotNull
    open var connectionId: String,
    @JsonNotNull
    open var attempt: Number,
    @JsonNotNull
    open var delayMs: Number,
    @JsonNotNull
    open var source: Any,
    open var statusCode: Number? = null,
    open var elapsedMs: Number? = null,
    open var remainingAttempts: Number? = null
) : UTSObject()
