/*
 * Completion data for a connection; manuallyAborted defaults to false and every other field must
 * be passed to the constructor.
 */
package uts.sdk.modules.lucisSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StreamCompleteEvent (
    @JsonNotNull
    var connectionId: String,
    @JsonNotNull
    var reason: String,
    @JsonNotNull
    var manuallyAborted: Boolean = false,
    @JsonNotNull
    var statusCode: Number,
    @JsonNotNull
    var reconnectCount: Number,
    @JsonNotNull
    var lastEventId: String
) : UTSObject()
